/*
 * Keeps one java.util.Timer per session: restart cancels it and schedules a LogoutTimerTask 120000
 * ms (two minutes) ahead, so each call pushes the logout back. The static getters give that task
 * the safe, timer and display.
 */
package de.elsato.safe;

import java.util.Timer;

import javax.microedition.lcdui.Display;

public final class AutoLogoutTimer {

    private Timer timer;
    private Safe safe;
    private Display display;

    public AutoLogoutTimer(Safe safe, Display display) {
        timer = new Timer();
        this.safe = safe;
        this.display = display;
    }

    public void stop() {
        timer.cancel();
    }
    
    public void restart() {
        // A cancelled Timer cannot schedule again, so a fresh one replaces it.
        timer.cancel();
    	timer = new Timer();
        timer.schedule(new LogoutTimerTask(this), 120000);
    }

    static Safe getSafe(AutoLogoutTimer logoutTimer) {
        return logoutTimer.safe;
    }

    static Timer getTimer(AutoLogoutTimer logoutTimer) {
        return logoutTimer.timer;
    }

    static Display getDisplay(AutoLogoutTimer logoutTimer) {
        return logoutTimer.display;
    }
}
