package org.sytavik.wbpalmstar.plugin.uexappstoremgr.data;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStoreDataParserTest {

	/** A failed request (null), an empty cache ("") or another reply give an empty list, never null or a throw. */
	@Test
	public void badInputGivesEmptyListOrNull() {
		for (String json : new String[]{null, "", "not json", "{\"status\":\"error\",\"info\":\"softToken为空\"}"}) {
			assertTrue(AppStoreDataParser.parseAppListWithKey("appList", json).isEmpty());
			assertTrue(AppStoreDataParser.parseAdJsonArray(json).isEmpty());
			// A single app has no empty form, so these inputs give null.
			assertNull(AppStoreDataParser.parseAppBeanWithKey("appDetail", json));
		}
	}
}
