/*
 * Abstract serializable parent for bean classes, holding shared string constants and a fixed
 * serialVersionUID.
 */
package com.renvaVia.bean;

import java.io.Serializable;

/**
 * 实体类父类 封装了常量
 */
public abstract class Base implements Serializable {
	public static final String NODE_ROOT = "DLM";

	public static final String UTF8 = "UTF-8";
	private static final long serialVersionUID = 1L;
}
