package com.dralavia.videodownloaderforinstagram.common;

import android.content.Context;

/**
 * The Facebook browser's user agent and the scripts it runs in the page to find the videos; each
 * script hands every video link it finds to FBDownloader.processVideo(url, type).
 */
public class BrowserConfig {

    /**
     * An old mobile browser's agent, which gets the plain mobile pages with direct video links.
     */
    public static String getDefaultUserAgent(Context context) {
        return "Mozilla/5.0 (Linux; U; Android 2.2; en-us; Nexus One Build/FRF91) AppleWebKit/533.1 "
                + "(KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
    }

    /**
     * Once a page has loaded: every video element hands its source on when it starts to play.
     */
    public static String getPageFinishedScript(Context context) {
        return "javascript:(function(){var v=document.getElementsByTagName('video');"
                + "for(var i=0;i<v.length;i++){if(v[i].getAttribute('data-fbd'))continue;"
                + "v[i].setAttribute('data-fbd','1');v[i].addEventListener('play',function(){"
                + "var s=this.currentSrc||this.src;if(s)FBDownloader.processVideo(s,'video');});}})()";
    }

    /**
     * After a resource has loaded: a tap on a video link hands the link on.
     */
    public static String getResourceScript(Context context) {
        return "javascript:(function(){var a=document.getElementsByTagName('a');"
                + "for(var i=0;i<a.length;i++){var h=a[i].getAttribute('href')||'';"
                + "if(h.indexOf('.mp4')<0||a[i].getAttribute('data-fbd'))continue;"
                + "a[i].setAttribute('data-fbd','1');a[i].addEventListener('click',function(e){"
                + "e.preventDefault();FBDownloader.processVideo(this.href,'link');});}})()";
    }

    /**
     * After a resource has loaded: video players that keep their source in a data-store
     * attribute hand it on when tapped.
     */
    public static String getExtraResourceScript(Context context) {
        return "javascript:(function(){var d=document.querySelectorAll('[data-store]');"
                + "for(var i=0;i<d.length;i++){if(d[i].getAttribute('data-fbd'))continue;"
                + "try{var j=JSON.parse(d[i].getAttribute('data-store'));}catch(x){continue;}"
                + "if(!j||!j.src)continue;d[i].setAttribute('data-fbd','1');"
                + "d[i].addEventListener('click',function(){var k=JSON.parse(this.getAttribute('data-store'));"
                + "FBDownloader.processVideo(k.src,'store');});}})()";
    }
}
