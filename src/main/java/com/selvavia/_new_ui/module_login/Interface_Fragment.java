/*
 * Lets the login fragments reach their host Activity_Login to switch forms.
 */
package main.java.com.selvavia._new_ui.module_login;

public interface Interface_Fragment {
    Activity_Login getMain();
}
