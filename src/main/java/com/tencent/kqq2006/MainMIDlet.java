/*
 * On the first startApp call only, arms a StartupTask to fire after START_TIME milliseconds,
 * upgrades the record stores, cancels the timer and starts GameApp; destroyApp pauses GameApp.
 */
package com.tencent.kqq2006;

import java.util.Timer;

import javax.microedition.midlet.MIDlet;

import unnamed.GameApp;
import unnamed.RmsStorage;
import unnamed.StartupTask;

public class MainMIDlet extends MIDlet {
	
	//是否为第一次启动
	boolean bFirstStart = true;
	
	// 第一次启动的延时时间
	public static final int START_TIME = 120000;
	
	private Timer timer = new Timer();

	//程序启动
	protected void startApp() {
		if (bFirstStart) {
			//启动超时任务
			timer.schedule(new StartupTask(this), START_TIME);
			
			//初始化数据
			RmsStorage.upgradeStores(); 
			// Cancelling right after upgradeStores returns means StartupTask runs only if the
			// upgrade is still going after two minutes.
			timer.cancel();
			//启动程序
			GameApp.start2(this);
			//标记初始化已完成
			bFirstStart = false;
		}
	}
	
	//程序暂停
	protected void pauseApp() {
	}
	
	//程序销毁
	protected void destroyApp(boolean bCondition) {
		//销毁数据
		GameApp.pause();
	}


}
