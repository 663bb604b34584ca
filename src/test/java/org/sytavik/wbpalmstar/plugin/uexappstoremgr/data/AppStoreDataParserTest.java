package org.sytavik.wbpalmstar.plugin.uexappstoremgr.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.struct.AppBean;
import org.sytavik.wbpalmstar.plugin.uexappstoremgr.struct.EmmStartUpInfo;

@RunWith(RobolectricTestRunner.class)
public class AppStoreDataParserTest {

	/** A failed request (null), an empty cache ("") or another reply give an empty list, never null or a throw. */
	@Test
	public void badInputGivesEmptyListOrNull() {
		for (String json : new String[]{null, "", "not json", "{\"status\":\"error\",\"info\":\"softToken为空\"}"}) {
			assertTrue(AppStoreDataParser.parseAppListWithKey("appList", json).isEmpty());
			assertTrue(AppStoreDataParser.parseAdJsonArray(json).isEmpty());
			assertNull(AppStoreDataParser.parseAppBeanWithKey("appDetail", json));
		}
	}

	@Test
	public void itemsAndUpdateReply() throws Exception {
		AppBean app = AppStoreDataParser.parseAppListWithKey("appList", "{\"appList\":[{\"id\":20004,\"appId\":\"20004\","
				+ "\"appName\":\"考勤打卡\",\"type\":3,\"downloadNum\":6100,\"indexId\":\"4\",\"version\":\"2.1.0\"}]}").get(0);
		assertEquals("20004", app.getId());
		assertEquals(3, app.getType());
		assertEquals("6100", app.getDownloadNum());
		assertEquals("4", app.getIndexId());

		EmmStartUpInfo info = AppStoreDataParser.parseEmmStartUpInfo("{\"newAppUrl\":\"http://h/p.zip\","
				+ "\"forceUpdate\":\"false\",\"needConfirm\":\"true\",\"strategyId\":\"5\",\"widgetStatus\":\"111\"}");
		assertTrue(info.isNewVersion());
		assertTrue(info.getNeedConfirm());
		assertFalse(info.getForceUpdate());
		assertEquals("5", info.getStrategyId());
		assertFalse(AppStoreDataParser.parseEmmStartUpInfo("{\"newAppUrl\":\"\"}").isNewVersion());
	}
}
