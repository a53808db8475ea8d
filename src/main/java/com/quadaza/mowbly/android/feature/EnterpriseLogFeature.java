/*
 * Sends page log calls to the "user" logger and adds sync, which pushes collected logs through the
 * logs pusher.
 */
package com.quadaza.mowbly.android.feature;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.log.Logger;

import java.io.IOException;

public class EnterpriseLogFeature extends LogFeature{
	public EnterpriseLogFeature(){
		this.logger = Logger.getLogger("user");
	}
	
	@Method(args = {}, async = true)
	public void sync() throws IOException {
		EnterpriseMowbly.getLogsPusher().push();
	}
}
