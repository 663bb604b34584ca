package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sytavik.wbpalmstar.TestHost;

@RunWith(RobolectricTestRunner.class)
public class WidgetInfoTest {

	@Rule
	public TestHost host = new TestHost();

	@Test
	public void getWidgetInfoCarriesTheRootWidget() {
		new EUExEMM(host.activity, host.view).getWidgetInfo(new String[0]);
		assertEquals("uexEMM.cbGetWidgetInfo(0,1,'{\"appId\":\"10001\",\"channelCode\":\"demo\",\"version\":\"1.0\"}')",
				host.script("uexEMM.cbGetWidgetInfo(", 2000));
	}
}
