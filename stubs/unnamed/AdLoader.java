package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the ad network's client (the interstitial ads MM shows; not rebuilt): every fetch hands back
 * a blank ad image and its link, a page of the banner-server stand-in (BannerServer) the SADURL setting points at.
 */
final class AdLoader {
    /** The ad: {Image, String link}. */
    static Vector fetch(MIDlet midlet) {
        String base = Strings.getString("SADURL");
        int[] grey = new int[200 * 150];
        for (int i = 0; i < grey.length; i++) {
            grey[i] = 0xFFCCCCCC;
        }
        Vector ad = new Vector(2);
        ad.addElement(Image.createRGBImage(grey, 200, 150, false));
        ad.addElement(base.substring(0, base.lastIndexOf('/') + 1) + "ad");
        return ad;
    }
}
