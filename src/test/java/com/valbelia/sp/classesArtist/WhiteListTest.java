/*
 * Tests the whitelist code. The DAO is checked against a real SQLite file whose cursors are all
 * recorded, for its type filter, insert order, count and delete-all. The XML parser is fed
 * truncated input with a non-numeric type. The artist and exterior URL checks run after
 * seedWhiteList.
 */
package com.valbelia.sp.classesArtist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import com.valbelia.sp.AppTest;
import com.valbelia.sp.classesArtist.dao.WhiteListDao;
import com.valbelia.sp.classesArtist.entity.WhiteListEntity;

import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class WhiteListTest extends AppTest {

    /**
     * Flattens each entity to "url type" so results compare with List.of literals; for example url
     * a and type 1 give "a 1".
     */
    private static List<String> rows(List<WhiteListEntity> entities) {
        List<String> rows = new ArrayList<>();
        for (WhiteListEntity entity : entities) {
            rows.add(entity.getUrl() + " " + entity.getType());
        }
        return rows;
    }

    @Test
    public void daoFindsOneTypeInInsertOrderCountsAndDeletesAllClosingItsCursors() {
        // Lets DatabaseHelper create the database file, then closes it so the same path can be
        // reopened below with a cursor factory.
        SQLiteDatabase created = new DatabaseHelper(app).getWritableDatabase();
        created.close();
        List<Cursor> cursors = new ArrayList<>();
        // The factory keeps every cursor the DAO's queries make, so the test can count them and
        // then check each one is closed.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(created.getPath(), (database, driver, table, query) -> {
            cursors.add(new SQLiteCursor(driver, table, query));
            return cursors.get(cursors.size() - 1);
        }, SQLiteDatabase.OPEN_READWRITE);
        WhiteListDao dao = new WhiteListDao(db);
        for (String row : new String[] {"a 1", "b 3", "c 1"}) {
            WhiteListEntity entity = new WhiteListEntity();
            entity.setUrl(row.split(" ")[0]);
            entity.setType(Integer.parseInt(row.split(" ")[1]));
            dao.insert(entity);
        }
        List<WhiteListEntity> artist = dao.findAll(1);
        assertEquals(List.of("a 1", "c 1"), rows(artist));
        // Ids rising with the returned order show that findAll(1) keeps the insert order of the
        // type-1 rows a and c.
        assertTrue(artist.get(0).getId() < artist.get(1).getId());
        assertEquals(3, (int) dao.getCount());
        dao.deleteAll();
        assertEquals(0, (int) dao.getCount());
        // Three matches the findAll call and the two getCount calls, so no other DAO call here
        // made a cursor through this factory.
        assertEquals(3, cursors.size());
        for (Cursor cursor : cursors) {
            assertTrue(cursor.isClosed());
        }
        db.close();
    }

    @Test
    public void parserKeepsTheItemsReadBeforeABrokenEndAndReadsABadTypeAsZero() throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // The input stops inside a third item with no closing tags. The expected list still holds
        // a and b, and b's type "x" is read as 0.
        parser.setInput(new StringReader("<whitelist><item><url>a</url><type>1</type></item>"
                + "<item><url>b</url><type>x</type></item><item><url>c</url>"));
        assertEquals(List.of("a 1", "b 0"), rows(DefaultWhiteList.whiteListXmlParser(parser)));
    }

    @Test
    public void artistAndExteriorChecksFollowTheWhiteListTypes() {
        seedWhiteList();
        assertTrue(WidgettaUtil.checkEmtgArtistSite(app, "https://sp.band-site.example/news"));
        // A host that only starts with the whitelisted host is expected to fail the artist check.
        assertFalse(WidgettaUtil.checkEmtgArtistSite(app, "https://sp.band-site.example.other.test/"));
        assertFalse(WidgettaUtil.checkEmtgArtistSite(app, "https://www.youtube.com/watch?v=1"));
        // On the same whitelisted URL, the _normalbrowse_ query parameter is what makes the
        // exterior check pass.
        assertTrue(WidgettaUtil.checkEmtgExteriorSite(app, "https://sp.band-site.example/news?_normalbrowse_=1"));
        assertFalse(WidgettaUtil.checkEmtgExteriorSite(app, "https://sp.band-site.example/news"));
    }
}
