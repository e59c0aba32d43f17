/*
 * Runs one network request per process call: the subclass builds the task, this processor
 * registers itself as its listener, and the task runs either on the calling thread or on the
 * shared IO executor.
 */
package com.obtatec.ad.sdkbase.core.net;

import com.obtatec.ad.sdkbase.common.schedule.MultipleExecutor;
import com.obtatec.ad.sdkbase.common.utils.AdLogUtils;

public abstract class AbsNetProcessor implements INetTaskListener {
    public static final String TAG = "AbsNetProccse";

    protected abstract AbsNetTask createNetTask(final boolean isSync);

    public void process(final boolean isSync) {
        final AbsNetTask task = createNetTask(isSync);
        AdLogUtils.d(task.getName() + "  start process");
        task.setListenter(this);
        if (isSync) {
            task.run();
        } else {
            MultipleExecutor.executeIOTask(task);
        }
    }
}
