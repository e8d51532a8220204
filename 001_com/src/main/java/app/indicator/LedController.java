/*
 * Turns terminal LEDs on and off from one bit mask. Each colour has its own on bit and off bit.
 * The switch-on call for the on set always runs before the switch-off call for the off set. Both
 * calls go through the LED module, which is fetched fresh from the shared module manager on each
 * call.
 */
package app.indicator;

import com.newland.nsdk.core.api.common.exception.NSDKException;
import com.newland.nsdk.core.api.common.led.LEDColor;
import com.newland.nsdk.core.api.common.led.LEDState;
import com.newland.nsdk.core.api.internal.led.LED;
import com.newland.nsdk.core.internal.NSDKModuleManagerImpl;
import com.newland.sdk.emvl3.api.common.util.LoggerUtils;

import java.util.Arrays;

public class LedController {

    private static LED led;
    private static NSDKModuleManagerImpl moduleManager = NSDKModuleManagerImpl.getInstance();

    /**
     * Bit pairs (on/off): red 0x01/0x02, yellow 0x04/0x08, green 0x10/0x20, blue 0x40/0x80. A
     * colour with neither bit set is left as it is. Example: 0x42 switches blue on and then red
     * off.
     */
    public static void setLeds(int ledBits) {
        led = (LED) moduleManager.getModule("LED");

        LEDColor[] colors=new LEDColor[4];
        int j=0;
        if((ledBits & 0x40)!=0)colors[j++]=LEDColor.BLUE;
        if((ledBits & 0x04)!=0)colors[j++]=LEDColor.YELLOW;
        if((ledBits & 0x10)!=0)colors[j++]=LEDColor.GREEN;
        if((ledBits & 0x01)!=0)colors[j++]=LEDColor.RED;
        if(j>0){

            // setState gets an array cut down to the j colours found, so the unused null slots of
            // colors are not passed to it.
            LEDColor[] selected= new LEDColor[j];
            for (int i=0;i<j;i++) selected[i]=colors[i];
            try {
                led.setState(selected, LEDState.ON);
            } catch (NSDKException e) {
                e.printStackTrace();
                LoggerUtils.d("Led excetion, code:" + e.getMessage());
                // A failed on call returns before the off pass, so no colour is switched off.
                return;
            }
        }
        // Refills the scratch array before it is reused for the off pass; only its first j slots
        // are copied out.
        Arrays.fill(colors,LEDColor.BLUE);
        j=0;
        if((ledBits & 0x80)!=0)colors[j++]=LEDColor.BLUE;
        if((ledBits & 0x08)!=0)colors[j++]=LEDColor.YELLOW;
        if((ledBits & 0x20)!=0)colors[j++]=LEDColor.GREEN;
        if((ledBits & 0x02)!=0)colors[j++]=LEDColor.RED;
        if(j>0){
            LEDColor[] selected= new LEDColor[j];
            for (int i=0;i<j;i++) selected[i]=colors[i];
            try {
                led.setState(selected, LEDState.OFF);
            } catch (NSDKException e) {
                e.printStackTrace();
                LoggerUtils.d("Led excetion, code:" + e.getMessage());
                return;
            }
        }

    }


}
