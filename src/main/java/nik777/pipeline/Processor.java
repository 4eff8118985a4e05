package nik777.pipeline;

import java.io.IOException;

/**
 * A stage in a channel's chain. Data, begin/end and events reach a processor and then flow on to
 * the next one, except the kinds the processor passes on itself (see pass). A processor's branch
 * also receives what the processor sends.
 */
public abstract class Processor
{
	/**
	 * Kinds of traffic: data, events, and begin/end.
	 */
	public static final byte DATA=1, EVENTS=2, BEGIN_END=4;

	protected Pipeline parent;
	protected int channel;
	protected Processor next;
	protected Processor branch;

	protected byte passing=0;	// kinds this processor passes on itself

	public Processor()
	{}

	/**
	 * Appends a processor at the end of this chain; null is ignored.
	 */
	protected void add(Processor processor)
	{
		if (processor==null) return;
		Processor last=this;
		while (last.next!=null) last=last.next;
		last.next=processor;
	}

	public void branch(Processor branch)
	{
		this.branch=branch;
	}

	/**
	 * Declares the kinds this processor passes on itself, with send, sendEvent and its own calls,
	 * so they no longer flow on automatically.
	 */
	protected void pass(byte kinds)
	{
		// Kinds only accumulate; nothing here clears them.
		passing|=kinds;
	}

	/**
	 * Whether traffic of that kind on channel chan is for this processor.
	 */
	protected boolean match(int chan, byte kind)
	{
		// The kind is ignored here.
		return chan==channel;
	}

	public void begin()
	{}

	public void end()
	{}

	public abstract void process(int chan, long pos, Object data, int start, int count) throws IOException;

	public abstract void process(int chan, long pos[], int init, int per, Object data, int start, int count) throws IOException;

	/**
	 * "Pipeline.Begin" and "Pipeline.End" begin and end the processor.
	 */
	protected void handleEvent(String event, String payload)
	{
		if ("Pipeline.Begin".equals(event)) begin();
		else if ("Pipeline.End".equals(event)) end();
	}

	//-- flow down the chain

	void flowBegin()
	{
		begin();
		// Each processor begins before the next one, so a chain begins head to tail.
		if (next!=null && (passing & BEGIN_END)==0) next.flowBegin();
	}

	void flowEnd()
	{
		end();
		if (next!=null && (passing & BEGIN_END)==0) next.flowEnd();
	}

	void flow(int chan, long pos, Object data, int start, int count) throws IOException
	{
		process(chan, pos, data, start, count);
		// With DATA set in passing, the data goes no further unless process calls send.
		if (next!=null && (passing & DATA)==0) next.flow(chan, pos, data, start, count);
	}

	void flow(int chan, long pos[], int init, int per, Object data, int start, int count) throws IOException
	{
		process(chan, pos, init, per, data, start, count);
		if (next!=null && (passing & DATA)==0) next.flow(chan, pos, init, per, data, start, count);
	}

	void flowEvent(String event, String payload)
	{
		handleEvent(event, payload);
		if (next!=null && (passing & EVENTS)==0) next.flowEvent(event, payload);
	}

	//-- explicit sending, to the next processor and the branch

	protected void send(int chan, long pos, Object data, int start, int count) throws IOException
	{
		if (next!=null) next.flow(chan, pos, data, start, count);
		// The branch gets process, not flow, so the branch's own next sees nothing unless the
		// branch sends.
		if (branch!=null) branch.process(chan, pos, data, start, count);
	}

	protected void sendParam(int chan, String name, Object value)
	{
		parent.setParam(parent.channel(chan), name, value);
	}

	/**
	 * The event goes down the rest of this processor's chain.
	 */
	protected void sendEvent(int chan, String event, String payload)
	{
		if (next!=null) next.flowEvent(event, payload);
		// The branch gets handleEvent only; its own next sees nothing unless the branch sends.
		if (branch!=null) branch.handleEvent(event, payload);
	}

	/**
	 * Posts the event on this processor's channel.
	 */
	protected void postEvent(String event, String payload)
	{
		// The event starts again at the head of the chain, so this processor receives its own
		// event too.
		parent.postEvent(parent.channel(channel), event, payload);
	}

	//-- parameters of this processor's channel

	protected int getIntParam(String name)
	{
		// parent and channel are set by Pipeline.init, which must run first.
		return parent.getIntParam(parent.channel(channel), name);
	}

	protected long getLongParam(String name)
	{
		return parent.getLongParam(parent.channel(channel), name);
	}

	protected byte getByteParam(String name)
	{
		return parent.getByteParam(parent.channel(channel), name);
	}

	protected String getStringParam(String name)
	{
		return parent.getStringParam(parent.channel(channel), name);
	}
}
