package nik777.pipeline;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A set of named, numbered channels. Each channel holds parameters, a chain of Processors that
 * its data, begin/end and events flow down, and the event handlers bound to it.
 * The channel name "*" stands for every channel.
 */
public class Pipeline
{
	/**
	 * Bytes per element, indexed by type code: 1 byte, 2 short, 3 int, 4 float, 5 long, 6 double.
	 */
	public static int sizes[]={0, 1, 2, 4, 4, 8, 8};

	/**
	 * Index order must match sizes and the type switches in PagedArray and SeekableFile.
	 */
	protected static final Class types[]={null, Byte.TYPE, Short.TYPE, Integer.TYPE, Float.TYPE, Long.TYPE, Double.TYPE};
	protected static final Class boxes[]={null, Byte.class, Short.class, Integer.class, Float.class, Long.class, Double.class};

	protected ArrayList channels=new ArrayList();	// Channel objects by number
	protected HashMap common=new HashMap();		// parameters set on "*"

	/**
	 * What one channel holds.
	 */
	protected static class Channel
	{
		String name;
		HashMap params=new HashMap();
		Processor head;
		ArrayList handlers=new ArrayList();	// {event, target, Method}

		Channel(String name)
		{
			this.name=name;
		}
	}

	/**
	 * The event given to handlers that take it.
	 */
	public static class Event
	{
		protected String event;

		public Event(String event)
		{
			this.event=event;
		}

		public String getEvent()
		{
			return event;
		}
	}

	/**
	 * Base of the classes that feed a pipeline from a worker thread.
	 */
	public static class AutonomousPump
	{
		protected Pipeline pipe;
		protected Thread worker;	// the thread that feeds the pump

		public AutonomousPump(Pipeline pipe, Thread worker)
		{
			this.pipe=pipe;
			this.worker=worker;
		}

		public Pipeline pipe()
		{
			return pipe;
		}
	}

	public Pipeline()
	{}

	/**
	 * Type code of a primitive class, its boxed class, an array class of either, or 0.
	 */
	public static int getType(Class type)
	{
		// Only one array level is unwrapped, so int[][] gives 0.
		if (type.isArray()) type=type.getComponentType();
		for (int i=1; i<types.length; i++)
			if (type==types[i] || type==boxes[i]) return i;
		return 0;
	}

	/**
	 * Type code of an array or a boxed value.
	 */
	public static int getType(Object data)
	{
		return getType(data.getClass());
	}

	/**
	 * Number of the named channel, which is created if it is missing.
	 */
	public int getChannel(String name)
	{
		int chan=findChannel(name);
		if (chan<0)
		{
			// Channel numbers are list indices, and nothing here removes a channel, so a number
			// stays valid.
			chan=channels.size();
			channels.add(new Channel(name));
		}
		return chan;
	}

	/**
	 * Number of the named channel, or -1.
	 */
	public int findChannel(String name)
	{
		for (int i=0; i<channels.size(); i++)
			if (((Channel)channels.get(i)).name.equals(name)) return i;
		return -1;
	}

	/**
	 * Name of channel number chan, or null.
	 */
	public String channel(int chan)
	{
		return (chan>=0 && chan<channels.size()) ? ((Channel)channels.get(chan)).name : null;
	}

	//-- parameters

	/**
	 * A value set on "*" replaces the value of every channel, and is the default of channels made
	 * later.
	 */
	public void setParam(String channel, String name, Object value)
	{
		if ("*".equals(channel))
		{
			common.put(name, value);
			// Removing the per-channel values lets the "*" value take effect everywhere; setting a
			// channel later overrides it again.
			for (int i=0; i<channels.size(); i++) ((Channel)channels.get(i)).params.remove(name);
		}
		else ((Channel)channels.get(getChannel(channel))).params.put(name, value);
	}

	public Object getParam(String channel, String name)
	{
		int chan=findChannel(channel);
		Object value=(chan<0) ? null : ((Channel)channels.get(chan)).params.get(name);
		// A channel value that is missing or null falls back to the "*" value.
		return (value!=null) ? value : common.get(name);
	}

	/**
	 * Numeric parameters read any Number that was stored; an unset one reads as 0.
	 */
	public int getIntParam(String channel, String name)
	{
		Object value=getParam(channel, name);
		// Strings are not parsed, so a stored "5" reads as 0.
		return (value instanceof Number) ? ((Number)value).intValue() : 0;
	}

	public long getLongParam(String channel, String name)
	{
		Object value=getParam(channel, name);
		return (value instanceof Number) ? ((Number)value).longValue() : 0;
	}

	public byte getByteParam(String channel, String name)
	{
		// The cast keeps the low 8 bits: 300 reads as 44.
		return (byte)getIntParam(channel, name);
	}

	public String getStringParam(String channel, String name)
	{
		Object value=getParam(channel, name);
		return (value!=null) ? value.toString() : null;
	}

	//-- processors

	/**
	 * Appends the processor to the channel's chain; null is ignored.
	 */
	public void add(String channel, Processor processor)
	{
		if (processor==null) return;
		Channel chan=(Channel)channels.get(getChannel(channel));
		// add walks to the end of the chain; a processor that already has a next brings its whole
		// tail along.
		if (chan.head==null) chan.head=processor;
		else chan.head.add(processor);
	}

	/**
	 * Gives every processor, and every branch, its parent and channel.
	 */
	public void init()
	{
		for (int i=0; i<channels.size(); i++) init(((Channel)channels.get(i)).head, i);
	}

	protected void init(Processor processor, int chan)
	{
		for (; processor!=null; processor=processor.next)
		{
			processor.parent=this;
			processor.channel=chan;
			// A branch whose parent is already this pipeline is skipped, so a branch keeps the
			// channel of the first chain that reached it, even across later init calls.
			if (processor.branch!=null && processor.branch.parent!=this) init(processor.branch, chan);
		}
	}

	public void begin()
	{
		for (int i=0; i<channels.size(); i++)
		{
			Processor head=((Channel)channels.get(i)).head;
			// begin gives no event to handlers; only end fires handlers.
			if (head!=null) head.flowBegin();
		}
	}

	/**
	 * Ends every chain, then calls the "Pipeline.End" handlers.
	 */
	public void end()
	{
		for (int i=0; i<channels.size(); i++)
		{
			Processor head=((Channel)channels.get(i)).head;
			if (head!=null) head.flowEnd();
		}
		// Handlers run only after every chain has ended.
		for (int i=0; i<channels.size(); i++) fire((Channel)channels.get(i), "Pipeline.End", null);
	}

	public void abort()
	{
		postEvent("*", "Pipeline.Abort", null);
	}

	public void write(String channel, long pos, Object data, int start, int count) throws IOException
	{
		int chan=findChannel(channel);
		// Data for an unknown channel is dropped, and no channel is created.
		Processor head=(chan<0) ? null : ((Channel)channels.get(chan)).head;
		if (head!=null) head.flow(chan, pos, data, start, count);
	}

	/**
	 * Writes positioned data: each group of per elements goes to the position pos[init+n].
	 */
	public void write(String channel, long pos[], int init, int per, Object data, int start, int count) throws IOException
	{
		int chan=findChannel(channel);
		Processor head=(chan<0) ? null : ((Channel)channels.get(chan)).head;
		if (head!=null) head.flow(chan, pos, init, per, data, start, count);
	}

	//-- events

	/**
	 * Binds the target's method of that name, taking (), (String payload) or (Event, String), to
	 * the event on the channel.
	 */
	public void addEventHandler(String channel, String event, Object target, String method)
	{
		Method handler=null;
		// The most derived class that declares the name wins. Within that class the last match in
		// getDeclaredMethods order wins, which is unspecified, so the name should not be
		// overloaded.
		for (Class type=target.getClass(); handler==null && type!=null; type=type.getSuperclass())
		{
			Method methods[]=type.getDeclaredMethods();
			for (int i=0; i<methods.length; i++)
				if (methods[i].getName().equals(method)) handler=methods[i];
		}
		if (handler==null) throw new IllegalArgumentException("Pipeline.addEventHandler: no method "+method);
		// This lets private and protected methods be handlers.
		handler.setAccessible(true);
		((Channel)channels.get(getChannel(channel))).handlers.add(new Object[]{event, target, handler});
	}

	/**
	 * Calls the handlers bound to the event on the channel ("*" for every channel), and gives the
	 * event to the channel's processors.
	 */
	public void postEvent(String channel, String event, String payload)
	{
		for (int i=0; i<channels.size(); i++)
		{
			Channel chan=(Channel)channels.get(i);
			if ("*".equals(channel) || chan.name.equals(channel))
			{
				fire(chan, event, payload);
				if (chan.head!=null) chan.head.flowEvent(event, payload);
			}
		}
	}

	protected void fire(Channel chan, String event, String payload)
	{
		for (int i=0; i<chan.handlers.size(); i++)
		{
			Object handler[]=(Object[])chan.handlers.get(i);
			if (!handler[0].equals(event)) continue;
			Method method=(Method)handler[2];
			// A method with any other parameter count is called as (Event, String).
			int args=method.getParameterTypes().length;
			try
			{
				if (args==0) method.invoke(handler[1]);
				else if (args==1) method.invoke(handler[1], payload);
				else method.invoke(handler[1], new Event(event), payload);
			}
			catch(Exception e)
			{
				System.out.println("Pipeline: handler "+method.getName()+" for "+event+": "+e);
				e.printStackTrace(System.out);
			}
		}
	}
}
