package de.elsato.safe;

import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Runs when the logout timer fires. With auto logout on, it shows a warning and schedules
 * ExitTask 15 seconds later unless the user presses Back.
 */
final class LogoutTimerTask extends TimerTask implements CommandListener
{

    private ExitTask exitTask;
    private Displayable previousDisplayable;
    private SettingsStore settings;
    private AutoLogoutTimer logoutTimer;

    public LogoutTimerTask(AutoLogoutTimer logoutTimer)
    {
        this.logoutTimer = logoutTimer;
        exitTask = new ExitTask(logoutTimer);
        settings = SettingsStore.getInstance();
    }

    public final void run()
    {
        if(settings.isAutoLogout())
        {
            // 15000 ms is the grace period before ExitTask runs.
            AutoLogoutTimer.getTimer(logoutTimer).schedule(exitTask, 15000L);
            Form form = new Form("MobileKnox - Automatic Logout");
            StringItem text = new StringItem(null, "Press the back button to cancel the automatic logout procedure.");
            form.append(text);
            form.addCommand(new Command("Back", Command.BACK, 1));
            form.setCommandListener(this);
            // The current screen is remembered so that Back can restore it.
            previousDisplayable = AutoLogoutTimer.getDisplay(logoutTimer).getCurrent();
            AutoLogoutTimer.getDisplay(logoutTimer).setCurrent(form);
        } else
        {
            // With auto logout off, the pending ExitTask is cancelled and the logout timer simply
            // restarts.
            exitTask.cancel();
            logoutTimer.restart();
        }
    }

    /**
     * Back is the only command added, so any command cancels the logout and restores the previous
     * screen.
     */
    public final void commandAction(Command c, Displayable d)
    {
        exitTask.cancel();
        logoutTimer.restart();
        AutoLogoutTimer.getDisplay(logoutTimer).setCurrent(previousDisplayable);
    }

}
