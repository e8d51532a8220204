/*
 * Sounds the terminal beeper twice as an error cue. Each call fetches the beeper module from the
 * shared module manager into a static field. A beeper exception is printed and logged, and the
 * method then returns normally.
 */
package app.indicator;

import com.newland.nsdk.core.api.common.exception.NSDKException;
import com.newland.nsdk.core.api.internal.beeper.Beeper;
import com.newland.nsdk.core.internal.NSDKModuleManagerImpl;
import com.newland.sdk.emvl3.api.common.util.LoggerUtils;

public class ErrorEvents {

    private static NSDKModuleManagerImpl moduleManager = NSDKModuleManagerImpl.getInstance();

    public static void beepTwice() {
        beeper = (Beeper) moduleManager.getModule("BEEPER");
        try {
            beeper.beep(750, 200);
            try {
                // Pauses 200 ms between the two beep calls. An interrupted sleep is only printed,
                // and the second beep still runs.
                Thread.sleep(200L);
            } catch (Exception e) {
                e.printStackTrace();
            }
            beeper.beep(750, 200);
        } catch (NSDKException e) {
            e.printStackTrace();
            LoggerUtils.d("Led excetion, code:" + e.getMessage());
        }
    }


    private static Beeper beeper;


}
