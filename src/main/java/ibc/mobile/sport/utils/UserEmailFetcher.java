package ibc.mobile.sport.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * E-mail del usuario: el registrado por la app (iTripValidPrefs/email) o, si aún no hay, la
 * primera cuenta Google del dispositivo visible para la app.
 */
public final class UserEmailFetcher {

    private UserEmailFetcher() {
    }

    public static String getEmail(Context context) {
        PreferencesFacade validationPrefs = new AndroidPreferences(
                context.getSharedPreferences("iTripValidPrefs", Context.MODE_PRIVATE));
        String email = validationPrefs.getString("email", null);
        if (email != null) {
            return email;
        }
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        return accounts.length > 0 ? accounts[0].name : null;
    }
}
