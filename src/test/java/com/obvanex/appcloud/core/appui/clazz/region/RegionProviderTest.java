/*
 * Reads the bundled region data through RegionProvider as province, city and county name lists,
 * addressed by position. The first test walks every province and each real city to check the
 * placeholder at index 0. The second checks that a municipality's city list is just its own name.
 */
package com.obvanex.appcloud.core.appui.clazz.region;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The shipped region data, read as the region picker reads it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RegionProviderTest {

    private final RegionProvider provider = new RegionProvider(RuntimeEnvironment.getApplication());

    @Test
    public void everyChoiceListStartsWithThePlaceholder() {
        List<String> provinces = provider.getProvinceNames();
        assertTrue(provinces.size() > 1);
        assertEquals("请选择", provinces.get(0));
        for (int p = 1; p < provinces.size(); p++) {
            List<String> cities = provider.getCityNames(p);
            // A one-entry city list belongs to a municipality and has no placeholder. Any longer
            // list starts with 请选择.
            assertTrue(provinces.get(p), cities.size() == 1 || "请选择".equals(cities.get(0)));
            // The start index skips the placeholder, except for a municipality, whose single entry
            // at 0 is a real city.
            for (int c = cities.size() == 1 ? 0 : 1; c < cities.size(); c++) {
                List<String> counties = provider.getCountyNames(p, c);
                // Each county list holds the placeholder plus at least one county.
                assertTrue(cities.get(c), counties.size() > 1);
                assertEquals(cities.get(c), "请选择", counties.get(0));
            }
        }
        int guangdong = provinces.indexOf("广东省");
        // indexOf gives -1 for a missing name, and the county lookup below would then receive that
        // index.
        int guangzhou = provider.getCityNames(guangdong).indexOf("广州市");
        assertTrue(provider.getCountyNames(guangdong, guangzhou).contains("天河区"));
    }

    @Test
    public void municipalityIsItsOwnCityAndListsItsDistricts() {
        int beijing = provider.getProvinceNames().indexOf("北京市");
        // The single city at index 0 is the municipality itself, so its counties are requested
        // with city 0.
        assertEquals(Arrays.asList("北京市"), provider.getCityNames(beijing));
        assertTrue(provider.getCountyNames(beijing, 0).contains("海淀区"));
    }
}
