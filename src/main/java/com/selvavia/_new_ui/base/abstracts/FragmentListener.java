/*
 * Callbacks a host activity must implement for FragmentEx, which casts its context to this type in
 * onAttach and throws otherwise.
 */
package main.java.com.selvavia._new_ui.base.abstracts;

import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.filters.Filters_Base;

public interface FragmentListener {
    void navigate(int pos); // navigate in the list
    void setActivityTitle(String title);
    Activity_Base getMainActivity();
    Filters_Base getFilter();
}
