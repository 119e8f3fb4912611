// Stand-in for the ad SDK's ad request (no served package): it carries the targeting keywords.
package com.google.ads;

import java.util.Vector;

public class AdRequest {
    final Vector<String> keywords = new Vector<String>();

    public void addKeyword(String keyword) {
        keywords.addElement(keyword);
    }
}
