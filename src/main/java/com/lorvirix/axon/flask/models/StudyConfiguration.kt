/*
 * Holds a study's branding. setConfiguration reads property objects keyed by "c_" names, keeps the
 * raw hex strings and file references, and writes each parsed color into PatientAppPreferences.
 * Each color getter prefers the string from the last setConfiguration and otherwise falls back to
 * the stored preference, so a fresh instance still shows the last applied theme. Darker and
 * translucent variants are derived from the primary color, and the drawable and ColorStateList
 * getters combine these colors into a new button background or text color on every access.
 */
package com.lorvirix.axon.flask.models

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.os.Build

import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat

import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.cortex.model.contextobjects.FilePropertyInstance
import com.lorvirix.cortex.model.contextobjects.StringPropertyInstance

import java.util.Arrays

import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * The context serves only to resolve color resources while building drawables and state lists.
 */
class StudyConfiguration(
    @SuppressLint("StaticFieldLeak")
    private val context: Context
) : KoinComponent {

    /**
     * This is the persistent fallback for every color getter when the matching string field is
     * still null.
     */
    private val preferences: PatientAppPreferences by inject()

    /**
     * Stays null until setConfiguration receives the matching key, and unlike the colors it has no
     * stored fallback.
     */
    private var _studyLogo: FilePropertyInstance? = null
    private var _organizationLogo: FilePropertyInstance? = null
    private var _studyConsent: FilePropertyInstance? = null

    /**
     * Raw color strings without the leading '#', for example "1E88E5". Every getter access parses
     * the string again.
     */
    private var _colorPrimary: String? = null
    private var _colorSecondary: String? = null
    private var _principalTextColor: String? = null
    private var _secondaryTextColor: String? = null
    private var _gradientPrincipalColor: String? = null
    private var _gradientSecondaryColor: String? = null
    private var _actionFailedColor: String? = null

    /**
     * Every key is optional, and an absent key leaves the current value unchanged, so a partial
     * map updates only what it contains. Colors must be StringPropertyInstance and files
     * FilePropertyInstance, or the cast throws ClassCastException. A string that is not valid hex
     * makes Color.parseColor throw IllegalArgumentException, and keys handled before it stay
     * applied.
     */
    fun setConfiguration(configurationMap: Map<String, Any>) {
        configurationMap["c_principal_color"]?.let {
            _colorPrimary = (it as StringPropertyInstance).value
            preferences.themeColorPrimary = Color.parseColor("#$_colorPrimary")
        }

        configurationMap["c_secondary_color"]?.let {
            _colorSecondary = (it as StringPropertyInstance).value
            preferences.themeColorSecondary = Color.parseColor("#$_colorSecondary")
        }

        configurationMap["c_principal_text_color"]?.let {
            _principalTextColor = (it as StringPropertyInstance).value
            preferences.themeColorTextPrincipal = Color.parseColor("#$_principalTextColor")
        }

        configurationMap["c_secondary_text_color"]?.let {
            _secondaryTextColor = (it as StringPropertyInstance).value
            preferences.themeColorTextSecondary = Color.parseColor("#$_secondaryTextColor")
        }

        configurationMap["c_gradient_principal"]?.let {
            _gradientPrincipalColor = (it as StringPropertyInstance).value
            preferences.themeColorGradientPrimary = Color.parseColor("#$_gradientPrincipalColor")
        }

        configurationMap["c_gradient_secondary"]?.let {
            _gradientSecondaryColor = (it as StringPropertyInstance).value
            preferences.themeColorGradientSecondary = Color.parseColor("#$_gradientSecondaryColor")
        }

        configurationMap["c_action_failed_color"]?.let {
            _actionFailedColor = (it as StringPropertyInstance).value
            preferences.themeColorActionFailed = Color.parseColor("#$_actionFailedColor")
        }

        configurationMap["c_study_logo"]?.let {
            _studyLogo = it as FilePropertyInstance
        }

        configurationMap["c_organization_logo"]?.let {
            _organizationLogo = it as FilePropertyInstance
        }

        configurationMap["c_consent"]?.let {
            _studyConsent = it as FilePropertyInstance
        }
    }

    val studyLogo: FilePropertyInstance?
        get() = _studyLogo

    val organizationLogo: FilePropertyInstance?
        get() = _organizationLogo

    val studyConsent: FilePropertyInstance?
        get() = _studyConsent

    /**
     * Example: "1E88E5" parses as "#1E88E5" to 0xFF1E88E5, because a six-digit value gets full
     * alpha.
     */
    val colorPrimary: Int
        get() = if (_colorPrimary != null) {
            Color.parseColor("#$_colorPrimary")
        } else {
            preferences.themeColorPrimary
        }

    /**
     * Scales the red, green and blue channels by 0.8 and keeps alpha. Example: 0xFF1E88E5 has
     * channels 30, 136 and 229, which become 24, 109 and 183, giving 0xFF186DB7.
     */
    val colorPrimaryDark: Int
        get() = if (_colorPrimary != null) {
            generateDarkColor(Color.parseColor("#$_colorPrimary"), 0.8f)
        } else {
            generateDarkColor(preferences.themeColorPrimary, 0.8f)
        }

    /**
     * Keeps the red, green and blue channels and scales only alpha. Example: 255 times 0.8 is 204,
     * so 0xFF1E88E5 becomes 0xCC1E88E5, and the lighter look comes from the background showing
     * through.
     */
    val colorPrimaryLight: Int
        get() = if (_colorPrimary != null) {
            generateLightColor(Color.parseColor("#$_colorPrimary"), 0.8f)
        } else {
            generateLightColor(preferences.themeColorPrimary, 0.8f)
        }

    val colorSecondary: Int
        get() = if (_colorSecondary != null) {
            Color.parseColor("#$_colorSecondary")
        } else {
            preferences.themeColorSecondary
        }

    val principalTextColor: Int
        get() = if (_principalTextColor != null) {
            Color.parseColor("#$_principalTextColor")
        } else {
            preferences.themeColorTextPrincipal
        }

    val secondaryTextColor: Int
        get() = if (_secondaryTextColor != null) {
            Color.parseColor("#$_secondaryTextColor")
        } else {
            preferences.themeColorTextSecondary
        }

    val gradientPrincipal: Int
        get() = if (_gradientPrincipalColor != null) {
            Color.parseColor("#$_gradientPrincipalColor")
        } else {
            preferences.themeColorGradientPrimary
        }

    val gradientSecondary: Int
        get() = if (_gradientSecondaryColor != null) {
            Color.parseColor("#$_gradientSecondaryColor")
        } else {
            preferences.themeColorGradientSecondary
        }

    val actionFailedColor: Int
        get() = if (_actionFailedColor != null) {
            Color.parseColor("#$_actionFailedColor")
        } else {
            preferences.themeColorActionFailed
        }

    /**
     * Weights the channels into a brightness from 0 to 255 and returns black on bright colors and
     * white on dark ones. Example: pure red gives 76.2, so 1 - 76.2/255 = 0.70, and the result is
     * white. Yellow gives 225.9, so 1 - 225.9/255 = 0.11, and the result is black.
     */
    @ColorInt
    fun getContrastColor(@ColorInt color: Int): Int {
        val y = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)
        return if (1 - y / (255.0) < 0.5)
            Color.BLACK
        else
            Color.WHITE
    }

    /**
     * Math.round turns each scaled Float channel back into an Int. The clamp to 255 only matters
     * for factors above 1.
     */
    private fun generateDarkColor(color: Int, factor: Float): Int {
        val a = Color.alpha(color)
        val r = Math.round(Color.red(color) * factor)
        val g = Math.round(Color.green(color) * factor)
        val b = Math.round(Color.blue(color) * factor)
        return Color.argb(a, Math.min(r, 255), Math.min(g, 255), Math.min(b, 255))
    }

    /**
     * Alpha is the only channel changed here, so the hue stays exactly the same.
     */
    private fun generateLightColor(color: Int, factor: Float): Int {
        val a = Math.round(Color.alpha(color) * factor)
        val r: Int = Color.red(color)
        val g: Int = Color.green(color)
        val b: Int = Color.blue(color)
        return Color.argb(Math.min(a, 255), r, g, b)
    }

    /**
     * From Lollipop on, the rounded shape filled with normalColor is the ripple's content layer,
     * with no separate mask, and the ripple draws pressedColor over it. Older versions get flat
     * colors that switch by state.
     */
    private fun getAdaptiveRippleDrawable(@ColorInt normalColor: Int, @ColorInt pressedColor: Int): Drawable {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            RippleDrawable(ColorStateList.valueOf(pressedColor), getRippleMask(normalColor), null)
        } else {
            getStateListDrawable(normalColor, pressedColor)
        }
    }

    /**
     * The ripple tint here is the fixed faintest_grey resource, so pressedColor only affects the
     * pre-Lollipop state list.
     */
    private fun getAdaptiveRippleOutlineDrawable(@ColorInt outlineColor: Int, @ColorInt pressedColor: Int): Drawable {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            RippleDrawable(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.faintest_grey)), getRippleOutlineMask(outlineColor), null)
        } else {
            getStateListOutlineDrawable(outlineColor, pressedColor)
        }
    }

    /**
     * The eight values are x and y radii for each of the four corners, all set to 10 pixels.
     */
    private fun getRippleMask(@ColorInt color: Int): Drawable {
        val outerRadi = FloatArray(8)
        Arrays.fill(outerRadi, 10f)

        val r = RoundRectShape(outerRadi, null, null)
        val shapeDrawable = ShapeDrawable(r)
        shapeDrawable.paint.color = color
        return shapeDrawable
    }

    /**
     * Builds a white fill with a 4-pixel stroke in the given color and a 6-pixel corner radius,
     * the same shape the pre-Lollipop outline uses.
     */
    private fun getRippleOutlineMask(@ColorInt color: Int): Drawable {
        val outerRadi = FloatArray(8)
        Arrays.fill(outerRadi, 10f)
        return GradientDrawable().apply {
            cornerRadius = 6.0f
            setColor(ContextCompat.getColor(context, R.color.white))
            setStroke(4, color)
        }
    }

    /**
     * A StateListDrawable uses the first entry whose states match. The empty catch-all set must
     * therefore be added last, or it would hide the pressed, focused and activated entries.
     */
    private fun getStateListDrawable(@ColorInt normalColor: Int, @ColorInt pressedColor: Int): StateListDrawable {
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(pressedColor))
            addState(intArrayOf(android.R.attr.state_focused), ColorDrawable(pressedColor))
            addState(intArrayOf(android.R.attr.state_activated), ColorDrawable(pressedColor))
            addState(intArrayOf(), ColorDrawable(normalColor))
        }
    }

    /**
     * Both states share one rounded white shape and differ only in stroke color.
     */
    private fun getStateListOutlineDrawable(@ColorInt outlineColor: Int, @ColorInt pressedColor: Int): StateListDrawable {
        val normalColor = GradientDrawable().apply {
            cornerRadius = 6.0f
            setColor(ContextCompat.getColor(context, R.color.white))
            setStroke(4, outlineColor)
        }

        val pressedColorDrawable = GradientDrawable().apply {
            cornerRadius = 6.0f
            setColor(ContextCompat.getColor(context, R.color.white))
            setStroke(4, pressedColor)
        }

        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), pressedColorDrawable)
            addState(intArrayOf(android.R.attr.state_focused), pressedColorDrawable)
            addState(intArrayOf(android.R.attr.state_activated), pressedColorDrawable)
            addState(intArrayOf(), normalColor)
        }
    }

    /**
     * Every access returns a new drawable, so views never share one instance or its pressed state.
     */
    val joinStudyButtonDrawable: Drawable
        get() = getAdaptiveRippleDrawable(colorPrimary, colorPrimaryDark)

    /**
     * Rests on the secondary color and ripples toward the primary color when pressed.
     */
    val lightBlueButtonDrawable: Drawable
        get() = getAdaptiveRippleDrawable(colorSecondary, colorPrimary)

    /**
     * Ripples to white over a primary-colored fill.
     */
    val principalColorButtonDrawable: Drawable
        get() = getAdaptiveRippleDrawable(colorPrimary, ContextCompat.getColor(context, R.color.white))

    val whiteButtonDrawable: Drawable
        get() = getAdaptiveRippleDrawable(ContextCompat.getColor(context, R.color.white), colorPrimary)

    /**
     * Example: with primary 0xFF1E88E5, this shows a white button with a blue 4-pixel border.
     */
    val outlineButtonDrawable: Drawable
        get() = getAdaptiveRippleOutlineDrawable(colorPrimary, colorPrimaryDark)

    /**
     * Matching is first-match again: pressed gives white and every other state gives primary. This
     * is the reverse of whiteButtonDrawable, which ripples to primary when pressed, so text and
     * background swap.
     */
    val whiteButtonTextColorStateList: ColorStateList get() {
        val states = arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf())
        val colors = intArrayOf(ContextCompat.getColor(context, R.color.white), colorPrimary)
        return ColorStateList(states, colors)
    }

    /**
     * When pressed this returns the secondary text color, and in all other states it returns
     * white.
     */
    val whiteToSecondaryColorStateList: ColorStateList get() {
        val states = arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf())
        val colors = intArrayOf(secondaryTextColor, ContextCompat.getColor(context, R.color.white))
        return ColorStateList(states, colors)
    }
}
