/*
 * Handles the interactive Google sign-in and the Google Fit permission grant, then reports the
 * outcome to GFitSampleUploader as a local broadcast. onCreate builds FitnessOptions from the read
 * and write type lists in the intent extras. With a previously signed-in account it asks for Fit
 * permissions right away; otherwise it first runs sign-in and asks for permissions from
 * onActivityResult. The two request codes tell the sign-in result apart from the permission
 * result. Every exit goes through broadcastResult, which sends a single boolean and finishes the
 * activity.
 */
package com.lorvirix.axon.managers.uploader.gfituploader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.tasks.Task;
import com.lorvirix.axon.managers.uploader.PermissionAccessType;

public class GFitPermissionActivity extends AppCompatActivity {

    /**
     * The value only needs to differ from REQUEST_OAUTH_CODE so that onActivityResult can tell the
     * two results apart.
     */
    public static final int REQUEST_SIGN_IN_CODE = 340;
    public static final int REQUEST_OAUTH_CODE = 350;

    public FitnessOptions fitnessOptions;
    private void broadcastResult(boolean result) {
        Intent intent = new Intent(GFitSampleUploader.BROADCAST_PERMISSION);
        intent.putExtra(GFitSampleUploader.BROADCAST_PERMISSION_RESPONSE, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // Finishing here means each outcome, whether success or failure, also closes this screen.
        finish();
    }

    private void requestGoogleFitPermissions(GoogleSignInAccount googleSignInAccount, FitnessOptions fitnessOptions) {
        GoogleSignIn.requestPermissions(this,
                REQUEST_OAUTH_CODE,
                googleSignInAccount,
                fitnessOptions);
    }

    private void signInToGoogle() {
        // Only the default profile plus email is asked for here; the Fit scopes are requested
        // afterwards through requestGoogleFitPermissions.
        final GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail().build());
        startActivityForResult(googleSignInClient.getSignInIntent(), REQUEST_SIGN_IN_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_OAUTH_CODE) {
            // The permission flow's result code is the whole answer: RESULT_OK becomes true and
            // anything else, including a cancel, becomes false.
            broadcastResult(resultCode == Activity.RESULT_OK);
        }
        else if (requestCode == REQUEST_SIGN_IN_CODE) {
            final Task<GoogleSignInAccount> googleSignInAccountTask = GoogleSignIn.getSignedInAccountFromIntent(data);
            if (googleSignInAccountTask != null) {
                try {
                    // getResult throws ApiException when sign-in failed or was cancelled, which is
                    // then reported as a refusal.
                    final GoogleSignInAccount googleSignInAccount = googleSignInAccountTask.getResult(ApiException.class);
                    // fitnessOptions was set in onCreate, before sign-in was launched.
                    requestGoogleFitPermissions(googleSignInAccount, fitnessOptions);
                } catch (ApiException e) {
                    e.printStackTrace();
                    broadcastResult(false);
                }
            }
            else {
                broadcastResult(false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        if (intent != null) {
            // A list that the launcher left out because it was empty arrives here as null from
            // getParcelableArrayListExtra.
            fitnessOptions = GFitUtils.buildFitnessOptions(
                    intent.getParcelableArrayListExtra(PermissionAccessType.READ.toString()),
                    intent.getParcelableArrayListExtra(PermissionAccessType.WRITE.toString()));
        }
        final GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (googleSignInAccount != null) {
            requestGoogleFitPermissions(googleSignInAccount, fitnessOptions);
        }
        else {
            signInToGoogle();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // When no intent supplied the options, this reports failure and finishes instead of
        // leaving the caller waiting for a broadcast.
        if (fitnessOptions == null) {
            broadcastResult(false);
        }
    }
}
