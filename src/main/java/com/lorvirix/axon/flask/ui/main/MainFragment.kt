/*
 * Hosts the main screen: a bottom bar swaps the tasks, profile and resources fragments into the
 * main container, a full-screen overlay with a frame animation shows while tasks load, and the
 * tasks tab carries a count badge. Koin supplies one view model for this fragment and three view
 * models shared with the activity, and their observed values drive the overlay, its text and the
 * configuration error exit. onViewCreated must run first, since it sets up the bar and stores the
 * animation that showLoadingBanner later starts and stops. Activity results are passed on to the
 * three shared view models after the tab titles are reset.
 */
package com.lorvirix.axon.flask.ui.main

import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.profile.ProfileFragment
import com.lorvirix.axon.flask.ui.profile.ProfileViewModel
import com.lorvirix.axon.flask.ui.resources.ResourcesFragment
import com.lorvirix.axon.flask.ui.resources.ResourcesViewModel
import com.lorvirix.axon.flask.ui.tasks.TasksFragment
import com.lorvirix.axon.flask.ui.tasks.TasksViewModel
import com.lorvirix.axon.flask.ui.views.GradientFaderView
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.observe
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences

import org.koin.android.ext.android.getKoin
import org.koin.android.viewmodel.ext.android.getSharedViewModel
import org.koin.android.viewmodel.ext.android.getViewModel

import pl.aprilapps.easyphotopicker.EasyImage

/**
 * Fragment used as the default containner of the main view.
 */
class MainFragment : Fragment(), BottomNavigationView.OnNavigationItemSelectedListener {

	/**
	 * Scoped to this fragment, while the three below are shared with the host activity, so the tab
	 * fragments can observe the same instances.
	 */
	private val viewModel by lazy { getViewModel<MainViewModel>() }
	private val tasksViewModel by lazy { getSharedViewModel<TasksViewModel>() }
	private val profileViewModel by lazy { getSharedViewModel<ProfileViewModel>() }
	private val resourcesViewModel by lazy { getSharedViewModel<ResourcesViewModel>() }
	private val preferences: PatientAppPreferences by lazy { getKoin().rootScope.get<PatientAppPreferences>() }
	/**
	 * Stays null until onViewCreated runs, and until then the ?. calls in showLoadingBanner do
	 * nothing.
	 */
	var animation: AnimationDrawable? = null

	/**
	 * Fragment for Tasks, Profile and Resources.
	 */
	private val tasksFragment by lazy { TasksFragment() }
	/**
	 * Lazy, so each tab reuses one fragment instance every time it is selected again.
	 */
	private val resourcesFragment by lazy { ResourcesFragment() }
	private val profileFragment by lazy { ProfileFragment() }


	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		EasyImage.configuration(context).setImagesFolderName("thumbnails")

		observe(tasksViewModel.loading) { showLoadingBanner(it) }
		observe(tasksViewModel.loadingText) { requireView().findViewById<TextView>(R.id.loadingTextView)?.text = it }

		// Each new count redraws the tasks badge with that count.
		observe(tasksFragment.currentTasksAvailableCount) { updateBottomBarBadgeValue(viewModel.studyConfiguration.colorPrimary, it) }

		// The badge starts at 0 until the first count arrives.
		initializeBottomBar(viewModel.studyConfiguration.colorPrimary, 0)

		// The colours are set before the animation starts below.
		requireView().findViewById<GradientFaderView>(R.id.mainLoadingContainer)
				.setColors(viewModel.studyConfiguration.gradientPrincipal, viewModel.studyConfiguration.gradientSecondary)
		observe(viewModel.configError) {
			showConfigError()
		}
		requireView().findViewById<GradientFaderView>(R.id.mainLoadingContainer).startImageLoadingAnimation()
		requireView().findViewById<ImageView>(R.id.loadingAnimation).setBackgroundResource(R.drawable.flask_loader)
		// The cast throws if the flask_loader background is not an AnimationDrawable.
		animation = requireView().findViewById<ImageView>(R.id.loadingAnimation)?.background as AnimationDrawable
		animation?.start()

		// The resources tab is removed only after the bar has selected tasks, so logged-out users
		// keep the tasks tab selected.
		if (!viewModel.isUserLoggedIn()) {
			requireView().findViewById<BottomNavigationView>(R.id.bottomBar).menu.removeItem(R.id.menu_resources)
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_main, container, false)
	}

	/**
	 * Runs after onViewCreated, so requireView already returns the inflated layout and its
	 * toolbar.
	 */
	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		(activity as AppCompatActivity).apply {
			// The action bar is read after the toolbar replaces it.
			setSupportActionBar(requireView().findViewById(R.id.toolbar))
			val actionBar = supportActionBar
			actionBar?.setBackgroundDrawable(ColorDrawable(viewModel.studyConfiguration.colorPrimary))
		}
	}

	/**
	 * Initialize the bottom bar navigation menu.
	 */
	private fun initializeBottomBar(color: Int, badgeValue: Int) {
		requireView().findViewById<BottomNavigationView>(R.id.bottomBar).setOnNavigationItemSelectedListener(this)
		// The listener is set first, so this selection also runs onNavigationItemSelected and
		// shows the tasks fragment.
		requireView().findViewById<BottomNavigationView>(R.id.bottomBar).selectedItemId = R.id.menu_tasks
		updateBottomBarBadgeValue(color, badgeValue)
	}

	/**
	 * Show the configuration error and close the activity.
	 */
	private fun showConfigError() {
		showToast(requireContext().getLocalizedString(preferences.preferredLocale, R.string.configuration_error))
		requireActivity().finish()
	}

	/**
	 * Handle the visibility of loading banners.
	 */
	private fun showLoadingBanner(loading: Boolean) {
		// When loading is true, the overlay is shown and both animations are restarted. When it is
		// false, the overlay is hidden and both are stopped.
		if (loading) {
			requireView().findViewById<FrameLayout>(R.id.mainLoadingContainer).visibility = View.VISIBLE
			requireView().findViewById<GradientFaderView>(R.id.mainLoadingContainer).startImageLoadingAnimation()
			animation?.start()
		} else {
			requireView().findViewById<FrameLayout>(R.id.mainLoadingContainer)?.visibility = View.GONE
			requireView().findViewById<GradientFaderView>(R.id.mainLoadingContainer)?.stopImageLoadingAnimation()
			animation?.stop()
		}
	}

	/**
	 * Icon selected from bottom bar.
	 * replace the main container content depending the icon selected.
	 */
	override fun onNavigationItemSelected(item: MenuItem): Boolean {
		// If fragmentManager is null, no fragment is swapped in, but the tab id is still saved and
		// true is still returned.
		val transaction = fragmentManager?.beginTransaction()
		when (item.itemId) {
			R.id.menu_tasks -> transaction?.replace(R.id.mainContainer, tasksFragment, TASKS_FRAGMENT_TAG)
			R.id.menu_profile -> transaction?.replace(R.id.mainContainer, profileFragment, PROFILE_FRAGMENT_TAG)
			R.id.menu_resources -> transaction?.replace(R.id.mainContainer, resourcesFragment, RESOURCES_FRAGMENT_TAG)
			else -> Log.e(TAG, "Error unexpected tabId: ${item.itemId}")
		}
		// An unknown id commits an empty transaction after the error is logged.
		transaction?.commit()
		// The chosen tab id is kept in preferences.
		preferences.currentMainTabId = item.itemId
		// Returning true lets the bar show the item as selected.
		return true
	}

	/**
	 * Show toast.
	 */
	private fun showToast(string: String) {
		Toast.makeText(activity, string, Toast.LENGTH_LONG).show()
	}

	/**
	 * Update badge counter and color in the bottom bar item.
	 */
	private fun updateBottomBarBadgeValue(color: Int, badgeValue: Int) {
		//Get tasks menu.
		val itemView = requireView().findViewById<BottomNavigationView>(R.id.bottomBar).findViewById<View>(R.id.menu_tasks) as BottomNavigationItemView
		//Remove the existing badge, if any.
		itemView.findViewById<View>(R.id.badgeText)?.let {
			// Without this removal, each count update would stack one more badge view on the item.
			itemView.removeView(it)
		}
		// The badge is inflated without being attached, so it can be filled and coloured before
		// addView.
		val badge = LayoutInflater.from(requireContext()).inflate(R.layout.view_bottom_navigation_badge, itemView, false)
		val badgeView = badge as TextView
		// The cast requires the badge layout's background to be a GradientDrawable, and setColor
		// then fills it. For example, color 0xFF2196F3 with badgeValue 3 draws "3" on a blue
		// shape.
		val gradientDrawable = badgeView.background as GradientDrawable
		badgeView.text = badgeValue.toString()
		gradientDrawable.setColor(color)
		itemView.addView(badgeView)
	}

	/**
	 * Handle activity results
	 */
	fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		// The three tab titles are re-read through getLocalizedString with preferredLocale each
		// time a result comes in.
		requireView().findViewById<BottomNavigationView>(R.id.bottomBar)
				.menu.findItem(R.id.menu_tasks)?.title = requireContext().getLocalizedString(preferences.preferredLocale,
				R.string.tab_item_tasks_title)

		requireView().findViewById<BottomNavigationView>(R.id.bottomBar)
				.menu.findItem(R.id.menu_resources)?.title = requireContext().getLocalizedString(preferences.preferredLocale,
				R.string.tab_item_resources_title)

		requireView().findViewById<BottomNavigationView>(R.id.bottomBar)
				.menu.findItem(R.id.menu_profile)?.title = requireContext().getLocalizedString(preferences.preferredLocale,
				R.string.tab_item_profile_title)
		// Every result goes to all three view models whatever its requestCode, so each one must
		// ignore codes it does not own.
		profileViewModel.handleActivityResult(requestCode, resultCode, data)
		tasksViewModel.handleActivityResult(requestCode, resultCode, data)
		resourcesViewModel.handleActivityResult(requestCode, resultCode, data)
	}

	/**
	 * The three fragment tags name the tab fragments in replace, and TAG marks this class's log
	 * lines.
	 */
	private companion object {
		const val TASKS_FRAGMENT_TAG = "tasksFragment"
		const val PROFILE_FRAGMENT_TAG = "profileFragment"
		const val RESOURCES_FRAGMENT_TAG = "resourcesFragment"
		const val TAG = "MainFragment"
	}
}
