/*
 * Host-activity callbacks the wizard fragments use to switch between message and entry screens or
 * end the wizard; fragments pass 1 forward, 2 back.
 */
package main.java.com.selvavia._new_ui.initial_wizard;

public interface Interface_Fragment {

    void finishInitialWizard();
    void proceed_Calls_Repeated_Entry();
    void proceed_Calls_Repeated_Msg(int forward);
    void proceed_Calls_OneTime_Entry();
    void proceed_Calls_OneTime_Msg(int forward);
    void proceed_Media_OneTime_Entry();
    void proceed_Media_OneTime_Msg(int forward);
    void proceed_Assets_OneTime_Entry();
    void proceed_Assets_OneTime_Msg(int forward);

}
