/*
 * Checks how KMSFilter and KMSUrlParamsBuilder turn their settings into a query string that starts
 * with '?' and joins name=value pairs with '&'. List settings repeat their key with a "[]" suffix,
 * once per value. Because the pair order follows a HashMap, pairs() compares the pairs as an
 * unordered set.
 */
package com.evvania.kaltura.kmssdk.Models;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class KMSFilterTest {

    // The parameter order follows a HashMap, so the pairs are compared as a set
    private static Set<String> pairs(String query) {
        // Every query string these builders produce starts with '?', including an empty one.
        assertEquals('?', query.charAt(0));
        return new HashSet<>(Arrays.asList(query.substring(1).split("&")));
    }

    @Test
    public void emptyFilterGivesBareQuestionMark() {
        assertEquals("?", new KMSFilter().getUrlParams());
    }

    @Test
    public void pagingSortTypeAndEncodedKeyword() {
        KMSFilter filter = new KMSFilter();
        filter.setPage(2);
        filter.setPageSize(500);
        filter.setType("subscribe");
        // The keyword is form-encoded, so "a b&c" becomes "a+b%26c" and the '&' cannot split it
        // into two pairs.
        filter.setKeyword("a b&c");
        assertEquals(new HashSet<>(Arrays.asList("page=2", "pageSize=500", "type=subscribe", "keyword=a+b%26c")),
                pairs(filter.getUrlParams()));
    }

    @Test
    public void listParamsRepeatUnderTheirOwnKeys() {
        KMSFilter filter = new KMSFilter();
        // includeFields keeps its own name as the key, while setSearchIn's values go under the key
        // includeRelatedObjects[].
        filter.setIncludeFields(new ArrayList<>(Arrays.asList("entries", "subchannels")));
        filter.setSearchIn(Arrays.asList("captions"));
        assertEquals(new HashSet<>(Arrays.asList("includeFields[]=entries", "includeFields[]=subchannels",
                "includeRelatedObjects[]=captions")), pairs(filter.getUrlParams()));
    }

    @Test
    public void esearchExpandsMediaTypes() {
        KMSFilter filter = new KMSFilter();
        // The null second argument adds no pair, and each media type becomes its own mediaType[]
        // pair.
        filter.setEsearchParams("recent", null, new ArrayList<>(Arrays.asList("1", "5")));
        assertEquals(new HashSet<>(Arrays.asList("sortBy=recent", "mediaType[]=1", "mediaType[]=5")),
                pairs(filter.getEsearchUrlParams()));
    }

    @Test
    public void urlParamsBuilderAppendsPlainPairs() {
        KMSUrlParamsBuilder builder = new KMSUrlParamsBuilder();
        builder.addParam("page", "1");
        builder.addParam("page", "3");
        // A second addParam with the same name replaces the first, so only page=3 remains.
        assertEquals("?page=3", builder.getUrlParams());
    }
}
