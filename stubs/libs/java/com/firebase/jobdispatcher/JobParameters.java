// Stand-in for Firebase JobDispatcher's JobParameters (not served by any registry here): only the members this app calls.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters {
    Bundle getExtras();
}
