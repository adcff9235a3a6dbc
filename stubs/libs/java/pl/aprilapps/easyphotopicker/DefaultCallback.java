// Stand-in for EasyImage's DefaultCallback (not served by any registry here): only the members this app calls.
package pl.aprilapps.easyphotopicker;

public abstract class DefaultCallback implements EasyImage.Callbacks {
    @Override
    public void onCanceled(EasyImage.ImageSource source, int type) {
    }
}
