/*
 * Parses JSON written in the shape of portal responses into the KMS model classes and checks their
 * getters. The cases cover values that are missing, null, nested lists and maps. The test also
 * checks how the home playlists in KMSConfig split into a mandatory part and a rest that is cached
 * and can be reset.
 */
package com.evvania.kaltura.kmssdk.Models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvania.kaltura.kmssdk.Models.ListResponse.KMSPlaylistList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class KMSModelsTest {

    private static JSONObject json(String text) throws Exception {
        // Turns every single quote into a double quote so the JSON fits in Java strings. This
        // means test data cannot contain an apostrophe.
        return new JSONObject(text.replace('\'', '"'));
    }

    @Test
    public void playlistList() throws Exception {
        KMSPlaylistList list = new KMSPlaylistList();
        list.initWithJson(json("{'totalCount':7,'objects':[{'id':'p1','name':'Top','tags':['a','b'],'createdAt':1700000000,"
                + "'entriesCsvList':'e1,e2,e3','entries':{'totalCount':3,'objects':[{'id':'e1'},{'id':'e2'}]},'fromChannel':null},"
                + "{'id':'p2','type':'custom_channel','fromChannel':{'id':'c1'}}]}"));
        // getTotalCount returns the server's totalCount of 7, not the 2 objects that were parsed.
        assertEquals(7, list.getTotalCount());
        KMSPlaylist top = list.getObjects().get(0);
        assertEquals("p1", top.getPlaylistId());
        assertEquals("[a, b]", top.getTags().toString());
        assertEquals(1700000000L, top.getCreatedAt());
        // For the nested entries, size() counts the 2 parsed objects while getTotalCount() keeps
        // the server's 3.
        assertEquals(2, top.getEntries().size());
        assertEquals(3, top.getEntries().getTotalCount());
        assertEquals("e2", top.getEntries().getObjects().get(1).getId());
        // A JSON null fromChannel and a missing description both come back as null.
        assertNull(top.getFromChannel());
        assertNull(top.getDescription());
        assertEquals("c1", list.getObjects().get(1).getFromChannel().getId());
    }

    @Test
    public void entry() throws Exception {
        KMSEntry entry = new KMSEntry();
        entry.initWithJson(json("{'id':'e1','duration':95,'mediaType':201,'type':7,'status':2,'entryType':'liveentry',"
                + "'entryPlayerKs':'ks1','isQuizEntry':true,'averageRank':3.5,'referenceId':null,"
                + "'liveStatus':{'liveMessage':'liveNow','liveStartTime':'2026-01-01 10:00:00.000'},"
                + "'historyUserEntry':{'extendedStatus':'viewHistory.PLAYBACK_COMPLETE','lastTimeReached':40}}"));
        assertEquals(95, entry.getDuration());
        assertEquals(201, entry.getMediaType());
        assertEquals(7, entry.getType());
        assertEquals("ks1", entry.getEntryPlayerKs());
        assertTrue(entry.isQuizEntry());
        // isRaptEntry is false when the JSON has no such field.
        assertFalse(entry.isRaptEntry());
        assertEquals(3.5, entry.getAverageRank(), 0);
        assertNull(entry.getReferenceId());
        // liveStatus is exposed as a map keyed by the JSON field names.
        assertEquals("liveNow", entry.getLiveStatus().get("liveMessage"));
        assertEquals(40, entry.getHistoryUserEntry().getLastTimeReached());
        assertEquals("viewHistory.PLAYBACK_COMPLETE", entry.getHistoryUserEntry().getExtendedStatus());
    }

    @Test
    public void config() throws Exception {
        KMSConfig config = new KMSConfig();
        config.initWithJson(json("{'partnerId':'101','serviceUrl':'http://s','xAPIEnabled':true,'xAPIVideoEndPercent':90,"
                + "'webAuthenticationLogin':true,'disclaimer':{'text':'T','agreeText':'A','displayBeforeUpload':true}}"));
        assertEquals("101", config.getPartnerId());
        assertEquals("http://s", config.getServiceUrl());
        assertTrue(config.isXAPIEnabled());
        // xAPIVideoEndPercent is a public Integer field, so the seconds field that is missing
        // stays null rather than 0.
        assertEquals(Integer.valueOf(90), config.xAPIVideoEndPercent);
        assertNull(config.xAPIVideoEndSeconds);
        assertTrue(config.isWebAuthenticationLogin());
        // isUploadEnabled is false when the JSON does not set it.
        assertFalse(config.isUploadEnabled());
        assertTrue(config.getDisclaimerData().displayBeforeUpload());
        assertEquals("A", config.getDisclaimerData().getAgreeText());
    }

    @Test
    public void homePlaylistsSplitIntoMandatoryFirstThreeAndRest() throws Exception {
        KMSConfig config = new KMSConfig();
        config.initWithJson(json("{'homePlaylists':{'objects':[{'id':'1'},{'id':'2'},{'id':'3'},{'id':'4'},{'id':'5'}]}}"));
        KMSPlaylistList home = config.getHomePlaylists();
        KMSPlaylistList mandatory = home.getPartlyPlaylistlist(true);
        KMSPlaylistList rest = home.getPartlyPlaylistlist(false);
        // The first three home playlists are the mandatory part, and the rest starts at the
        // fourth, with id "4".
        assertEquals(3, mandatory.size());
        assertEquals("4", rest.getObjects().get(0).getPlaylistId());
        // Merging the 3 mandatory playlists with the 2 others gives all 5 back.
        assertEquals(5, mandatory.mergePlaylistlist(rest).size());
        mandatory.getObjects().clear();
        // After the list was cleared, getPartlyPlaylistlist(true) still returns the same instance,
        // so the mandatory part is cached and not rebuilt.
        assertTrue(mandatory == home.getPartlyPlaylistlist(true));
        home.resetPlaylist();
        // resetPlaylist rebuilds the split, so the mandatory part holds 3 playlists again.
        assertEquals(3, home.getPartlyPlaylistlist(true).size());
    }

    @Test
    public void userAccess() throws Exception {
        KMSUserAccess user = new KMSUserAccess();
        user.initWithJson(json("{'status':1,'userId':'u1','userRole':'adminRole','uploadAllowed':true}"));
        // status 1 means logged in, while status 0, as in the second object, does not.
        assertTrue(user.isUserLoggedIn());
        assertEquals("u1", user.getUserId());
        assertEquals("adminRole", user.getUserRole());
        assertTrue(user.isUploadAllowed());
        KMSUserAccess anonymous = new KMSUserAccess();
        anonymous.initWithJson(json("{'status':0,'userId':null}"));
        assertFalse(anonymous.isUserLoggedIn());
        assertNull(anonymous.getUserId());
    }
}
