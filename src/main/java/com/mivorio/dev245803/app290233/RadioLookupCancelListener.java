package com.mivorio.dev245803.app290233;

import android.content.DialogInterface;

// Referenced classes of package com.mivorio.dev245803.app290233:
//            Radio40260

final class RadioLookupCancelListener implements
		android.content.DialogInterface.OnCancelListener {

	final Radio40260 radio;

	RadioLookupCancelListener(Radio40260 radio) {
		this.radio = radio;
	}

	/**
	 * Does nothing when no loader task exists. cancel(true) may interrupt a running task, and
	 * loaderTask is not cleared here.
	 */
	@Override
	public final void onCancel(DialogInterface dialog) {
		if (radio.loaderTask != null) {
			radio.loaderTask.cancel(true);
			Radio40260.access$5000(radio);
			Radio40260.access$4200(radio);
			radio.removeDialog(3);
		}
	}
}
