// Stand-in for Google's account chooser (a sign-in service, not rebuilt): answers the intent that
// GoogleDrive's signIn starts as the chooser would, for the address in the setting
// googlesignin.account (system property): it remembers the account and returns the result Intent
// that GoogleSignIn.getSignedInAccountFromIntent reads.
package standin;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInStandIn {

    public static final String ACCOUNT_SETTING = "googlesignin.account";

    private GoogleSignInStandIn() {
    }

    /** Whether intent is Google's sign-in request, the one this stand-in answers. */
    public static boolean answers(Intent intent) {
        return intent != null && intent.getComponent() != null
                && intent.getComponent().getClassName().equals(SignInHubActivity.class.getName());
    }

    /** The chooser's answer: the account is saved as the remembered one and returned. */
    public static Intent answer(Context context) {
        GoogleSignInAccount account = GoogleSignInAccount.fromAccount(
                new Account(System.getProperty(ACCOUNT_SETTING, "user@example.com"), "com.google"));
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive"))
                .build();
        // What the chooser does on success: the library's sign-in store (zbn) saves the account to
        // Storage and keeps it as the one that GoogleSignIn.getLastSignedInAccount returns.
        zbn.zbc(context).zbe(options, account);
        return new Intent()
                .putExtra("googleSignInAccount", account)
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }
}
