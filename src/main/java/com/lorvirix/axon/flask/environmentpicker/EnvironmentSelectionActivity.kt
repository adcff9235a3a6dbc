/*
 * Screen with four text fields whose trimmed contents go back to the caller as intent extras with
 * RESULT_OK when Done is pressed. Pressing back instead finishes with result code 2 and no data.
 */
package com.lorvirix.axon.flask.environmentpicker

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.lorvirix.axon.flask.R

/**
 * Lets a tester point the app at another backend. Returns the four values as extras, or result
 * code 2 when the user goes back.
 */
class EnvironmentSelectionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_environment_selection)
        findViewById<Button>(R.id.environmentDoneButton).setOnClickListener {
            setResult(Activity.RESULT_OK, Intent()
                .putExtra("BASE_URL_EXTRA", text(R.id.environmentBaseUrl))
                .putExtra("CLIENT_KEY_EXTRA", text(R.id.environmentClientKey))
                .putExtra("ORGANIZATION_EXTRA", text(R.id.environmentOrganization))
                .putExtra("STUDY_EXTRA", text(R.id.environmentStudy)))
            finish()
        }
    }

    /**
     * Trimming means a blank field comes back as an empty string, never null.
     */
    private fun text(id: Int) = findViewById<EditText>(id).text.toString().trim()

    override fun onBackPressed() {
        // 2 is neither RESULT_OK (-1) nor RESULT_CANCELED (0), so the caller can tell a back press
        // apart from the activity ending without a result.
        setResult(2)
        finish()
    }
}
