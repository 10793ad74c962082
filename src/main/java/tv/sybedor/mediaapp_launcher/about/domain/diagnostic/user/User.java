/*
 * Holds a user's login and operator, with null inputs normalised to empty strings.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.user;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class User {

    @NonNull private final String login;
    @NonNull private final String operator;


    /**
     * Used when no user data is available, so both getters return "".
     */
    public User() {
        this("", "");
    }

    public User(@Nullable String login, @Nullable String operator) {
        this.login = login == null ? "" : login;
        this.operator = operator == null ? "" : operator;
    }

    @NonNull
    public String getLogin() {
        return login;
    }

    @NonNull
    public String getOperator() {
        return operator;
    }
}
