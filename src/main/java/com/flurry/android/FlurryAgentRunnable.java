/*
 * When run, calls one FlurryAgent helper with the context only while the agent's w field is false,
 * then always calls a second with the context and flag.
 */
package com.flurry.android;

import android.content.Context;

final class FlurryAgentRunnable implements Runnable
{
    private FlurryAgent agent;
    private Context context;
    private boolean flag;

    FlurryAgentRunnable(FlurryAgent flurryAgent, Context context, boolean flag)
    {
        agent = flurryAgent;
        this.context = context;
        this.flag = flag;
    }

    public final void run()
    {
        if(!agent.w)
            FlurryAgent.access$1400(agent, context);
        FlurryAgent.access$1700(agent, context, flag);
    }
}
