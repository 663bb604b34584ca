// Stand-in for the host engine's browser window: only returned by EBrowserView.getBrowserWindow().
package org.sytavik.wbpalmstar.engine;

public class EBrowserWindow {
}
