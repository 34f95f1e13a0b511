/*
 * A ScheduledThreadPoolExecutor built only from a core pool size, adding no behaviour of its own.
 */
package com.mivino.applibrary.MyScheduledThreadPoolExecutor;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public class MyScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {
	public MyScheduledThreadPoolExecutor(int corePoolSize) {
		super(corePoolSize);
	}
}
