/*
 * An empty interface that declares no constants or methods.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.emm;

public interface EMMConsts {
}
