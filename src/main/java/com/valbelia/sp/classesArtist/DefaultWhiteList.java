/*
 * Builds lists of WhiteListEntity objects, each pairing a URL regular expression with an integer
 * type, either from hard-coded sets or by reading XML. getWhiteList compares AppConfig.MODE_ID
 * with MODE_ID_EMTG_DEV and returns one of two fixed sets; getWhiteList_addlist returns a separate
 * short set of fc hosts; whiteListXmlParser reads the same url/type pairs from an XmlPullParser.
 * No state is shared between calls: every method allocates new entities and a new list, and
 * entries keep the order in which they are added.
 */
package com.valbelia.sp.classesArtist;

import android.content.Context;
import android.util.Log;

import com.valbelia.sp.AppConfig;
import com.valbelia.sp.classesArtist.entity.WhiteListEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Has no fields besides the log tag and no instance members, so it is used only through its static
 * methods.
 */
public class DefaultWhiteList {
    /**
     * Log tag for the two error messages written by whiteListXmlParser.
     */
    private static final String TAG = "DownloadWhiteList";
    /**
     * Only an exact match with MODE_ID_EMTG_DEV selects the devNpf set; every other mode value
     * gets the live set. Each call returns a freshly built list, so a caller may add to, remove
     * from or sort it without changing what later calls return.
     */
    public static List<WhiteListEntity> getWhiteList(Context context){
        List<WhiteListEntity> items = new ArrayList<WhiteListEntity>();

        if( AppConfig.MODE_ID == AppConfig.MODE_ID_EMTG_DEV)
        {
            items = getWhiteList_devNpf();
        }
        else
        {
            items = getWhiteList_live();
        }
        return items;
    }

    /**
     * Walks the pull parser event by event until END_DOCUMENT, turning each item element into one
     * entity whose fields come from its url and type children. For input such as
     * <list><item><url>A</url><type>7</type></item></list> the result is one entity with url A and
     * type 7. Elements with other names are passed over, and the method does not close or reset
     * the parser.
     */
    static List<WhiteListEntity> whiteListXmlParser(XmlPullParser xmlParser)
    {
        List<WhiteListEntity> items = new ArrayList<WhiteListEntity>();
        try {

            // Begins at whatever event the parser is on now, so anything already consumed before
            // the call is not revisited.
            int eventType = xmlParser.getEventType();
            // Refers to the entity created at the most recent item start tag; url and type values
            // are written into it until the matching item end tag adds it to the list.
            WhiteListEntity item = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = null;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        name = xmlParser.getName();
                        // A new item start tag replaces the reference, so an item opened but never
                        // closed is not added to the result.
                        if ("item".equals(name)) {
                            item = new WhiteListEntity();
                        } else if ("url".equals(name)) {
                            // nextText returns the element's text and leaves the parser on the url
                            // END_TAG; the next() at the bottom of the loop then steps past it, so
                            // the END_TAG case only reacts to item.
                            String value = xmlParser.nextText();
                            item.setUrl( value );
                        }
                        else if ("type".equals(name) )
                        {
                            // A missing or non-numeric type falls back to 0 instead of ending the
                            // parse. For example "<type>7</type>" gives 7, while "<type> 7
                            // </type>" gives 0, because Integer.parseInt rejects the surrounding
                            // spaces.
                            int value = 0;

                            try
                            {
                                value = Integer.parseInt(xmlParser.nextText());
                            }
                            catch( NumberFormatException e )
                            {
                                value = 0;
                            }
                            item.setType(value);
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        name = xmlParser.getName();
                        // Adds the entity once per item end tag. An item with no url or type child
                        // is still added, with the matching setter never called.
                        if ("item".equals(name)) {
                            items.add(item);
                        }
                        break;
                }
                // Advancing at the end of the loop body means the START_DOCUMENT case and the
                // empty cases fall straight through to the next event.
                eventType = xmlParser.next();
            }
        } catch (XmlPullParserException e) {
            Log.e(TAG, "XmlPullParserException exception.", e);
        } catch (IOException e) {
            Log.e(TAG, "IOException.", e);
        }
        return items;
    }

    /**
     * Builds the 30-entry set used outside the dev mode. Unlike the devNpf set, it includes plain
     * http vendor-portal.example and staticxx.facebook.com, and it has no fc.band-site.example
     * entries and no https stg-fc entry.
     */
    private static List<WhiteListEntity> getWhiteList_live()
    {
        List<WhiteListEntity> items = new ArrayList<WhiteListEntity>();
        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^http://dev-sp\\.band\\.stage-host\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^http://stg-sp\\.band\\.stage-host\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^http://sp\\.band-site\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^http://dev-fc\\.band\\.stage-host\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^http://stg-fc\\.band\\.stage-host\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^http://dev-band\\.stage-host\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^http://stg-band\\.stage-host\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^http://band-site\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^https://dev-secure\\.vendor-portal\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^https://stg-secure\\.vendor-portal\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^https://secure\\.vendor-portal\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl(".*_normalbrowse_=1");
            item.setType(3);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^https://platform\\.twitter\\.com/widgets/.*$");
            item.setType(7);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^https://www\\.facebook\\.com[:/?#].*plugins/.*$");
            item.setType(7);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^http://www\\.youtube\\.com/embed.*$");
            item.setType(7);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^https://www\\.youtube\\.com(?:[:/?#].*)?$");
            item.setType(7);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^https://www\\.instagram\\.com/.*$");
            item.setType(7);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^https://ticket-partner\\.example/.*$");
            item.setType(7);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            // Present only in the live set, and, unlike the secure vendor-portal hosts above, it
            // uses plain http.
            item.setUrl("^http://vendor-portal\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            // Also present only in the live set.
            item.setUrl("^https://staticxx\\.facebook\\.com(?:[:/?#].*)?$");
            item.setType(7);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            // The https counterparts of the http band hosts listed above begin here; the same host
            // is listed once per scheme because every pattern fixes the scheme after ^.
            item.setUrl("^https://dev-sp\\.band\\.stage-host\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^https://dev-fc\\.band\\.stage-host\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^https://dev-band\\.stage-host\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^https://stg-sp\\.band\\.stage-host\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^https://stg-band\\.stage-host\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^https://sp\\.band-site\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^https://band-site\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            // These three fanclub-login hosts are listed only with https and appear at the end of
            // both fixed sets.
            item.setUrl("^https://dev-secure\\.fanclub-login\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^https://stg-secure\\.fanclub-login\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^https://secure\\.fanclub-login\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        return items;
    }

    /**
     * Builds the 31-entry set used when MODE_ID equals MODE_ID_EMTG_DEV. It repeats most of the
     * live set in a similar order, adds fc.band-site.example for both schemes and https stg-fc,
     * and leaves out plain http vendor-portal.example and staticxx.facebook.com.
     */
    private static List<WhiteListEntity> getWhiteList_devNpf()
    {
        List<WhiteListEntity> items = new ArrayList<WhiteListEntity>();

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^http://dev-sp\\.band\\.stage-host\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^http://stg-sp\\.band\\.stage-host\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^http://sp\\.band-site\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^http://dev-fc\\.band\\.stage-host\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^http://stg-fc\\.band\\.stage-host\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }
        {
            WhiteListEntity item = new WhiteListEntity();
            // Only the devNpf set lists fc.band-site.example; the live set has no pattern for this
            // host.
            item.setUrl("^http://fc\\.band-site\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^http://dev-band\\.stage-host\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^http://stg-band\\.stage-host\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^http://band-site\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^https://dev-secure\\.vendor-portal\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^https://stg-secure\\.vendor-portal\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^https://secure\\.vendor-portal\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl(".*_normalbrowse_=1");
            item.setType(3);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^https://platform\\.twitter\\.com/widgets/.*$");
            item.setType(7);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^https://www\\.facebook\\.com[:/?#].*plugins/.*$");
            item.setType(7);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^http://www\\.youtube\\.com/embed.*$");
            item.setType(7);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^https://www\\.youtube\\.com(?:[:/?#].*)?$");
            item.setType(7);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^https://www\\.instagram\\.com/.*$");
            item.setType(7);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^https://ticket-partner\\.example/.*$");
            item.setType(7);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^https://dev-sp\\.band\\.stage-host\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^https://dev-fc\\.band\\.stage-host\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^https://dev-band\\.stage-host\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^https://stg-sp\\.band\\.stage-host\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            // Present here but not in the live set, which lists stg-fc only for http.
            item.setUrl("^https://stg-fc\\.band\\.stage-host\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^https://stg-band\\.stage-host\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^https://sp\\.band-site\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^https://fc\\.band-site\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }
        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^https://band-site\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^https://dev-secure\\.fanclub-login\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^https://stg-secure\\.fanclub-login\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^https://secure\\.fanclub-login\\.example(?:[:/?#].*)?$");
            item.setType(1);
            items.add(item);
        }

        return items;
    }

    /**
     * Returns six type 1 patterns covering fc.band-site.example and the stg-fc and dev-fc hosts,
     * each for http and https. It is public and independent of MODE_ID, and it is not called by
     * getWhiteList.
     */
    public static List<WhiteListEntity> getWhiteList_addlist()
    {
        List<WhiteListEntity> items = new ArrayList<WhiteListEntity>();
        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^http://fc\\.band-site\\.example/.*$");
            item.setType(1);
            items.add(item);
        }
        {
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^https://fc\\.band-site\\.example/.*$");
            item.setType(1);
            items.add(item);
        }
        {   //ここにホワイトリストURLを追記する
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^http://stg-fc\\.band\\.stage-host\\.example/.*$");
            item.setType(1);
            items.add(item);
        }
        {   //ここにホワイトリストURLを追記する
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^https://stg-fc\\.band\\.stage-host\\.example/.*$");
            item.setType(1);
            items.add(item);
        }
        {   //ここにホワイトリストURLを追記する
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^http://dev-fc\\.band\\.stage-host\\.example/.*$");
            item.setType(1);
            items.add(item);
        }
        {   //ここにホワイトリストURLを追記する
            WhiteListEntity item = new WhiteListEntity();
            item.setUrl("^https://dev-fc\\.band\\.stage-host\\.example/.*$");
            item.setType(1);
            items.add(item);
        }
        return items;
    }
}
