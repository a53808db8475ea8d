/*
 * Splash activity whose installation task installs nothing: it waits briefly on the background
 * thread and always reports success.
 */
package com.quadaza.mowbly.android.ui;

public class DefaultSplashActivity extends SplashActivity {
	
	@Override
	protected InstallationTask createInstallationTask() {
		return new DefaultInstallationTask();
	}
	
	protected class DefaultInstallationTask extends InstallationTask {
		
		private static final long SplashTime = 1l; 

		public DefaultInstallationTask() {
			super();
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			try {		           
				// This sleeps for 1 millisecond, and an interruption is swallowed and still yields
				// true.
				Thread.sleep(SplashTime);
			} catch (InterruptedException e) {
				//Do nothing as it is a logo view
			}
			return true;
		}
	}

}
