package com.mellano.aif.datamodel;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class DataMapTest {

    @Test
    public void valueMapsAreAddedOnceAndRemovedWithTheirGrouping() {
        DataMap map = new DataMap("Customer");
        ValueMap name = new ValueMap();
        ValueMap city = new ValueMap();
        map.addValueMaps(name);
        map.addValueMaps(city);
        map.addValueMaps(name);
        assertArrayEquals(new ValueMap[] {name, city}, map.getValueMaps());

        map.removeValueMaps(name);
        assertArrayEquals(new ValueMap[] {city}, map.getValueMaps());
        assertArrayEquals(new ValueMap[] {city}, map.getGroupedValueMaps());
    }

    @Test
    public void attributesOfAValueMapStartEmptyAndKeepTheirOrder() {
        ValueMap map = new ValueMap();
        map.addDomainAtrs("lastName");
        map.addDomainAtrs("firstName");
        map.addDomainAtrs("lastName");
        map.removeDomainAtrs("city");
        assertArrayEquals(new String[] {"lastName", "firstName"}, map.getDomainAtrs());

        map.removeDomainAtrs("lastName");
        assertArrayEquals(new String[] {"firstName"}, map.getDomainAtrs());
    }
}
