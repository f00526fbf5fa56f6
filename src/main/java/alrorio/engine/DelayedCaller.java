package alrorio.engine;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

import alrorio.feeding_lite.Hub;

/*
 * Invokes object methods in the game loop after a given delay.
 * All tasks are stored in a LinkedList.
 */

public class DelayedCaller {
	
	private abstract class BaseTask{
		/**
		 * The non-zero default matters because zero means "already fired"; a task left at zero
		 * would be dropped without ever running.
		 */
		public float time_remaining = 0.0001f; /* @ 60FPS it makes only one iteration */
		
		public abstract void call();
		
		public boolean update(float quant){
			boolean called = false;
			// A remaining time of exactly zero marks a finished task, so update never calls it
			// again and process removes it on its next sweep.
			if ( time_remaining != 0 ){
				time_remaining -= quant;
				if ( time_remaining <= 0 ){
					time_remaining = 0;
					call();		
					called = true;
				}
			}		
			return called;
		}
	}

	
	private class InlineTask extends BaseTask{
		
		public Runnable inline_method = null;
		public Object owner = null;
		
		public InlineTask(Object _owner, Runnable _run, float _time){
			
			// If either argument is null the fields stay null and the time keeps its tiny default,
			// so the task expires on the next frame and call does nothing.
			if (_run != null && _owner != null){
				owner = _owner;
				time_remaining = _time;
				inline_method = _run;

			} 				
		}

		@Override
		public void call() {
			if (inline_method != null){
				inline_method.run();
				// Clearing the Runnable makes a second call a no-op.
				inline_method = null;
			}
		}		
	}
	
	
	private class Task extends BaseTask{
		public Object[] args = null;
		public Object obj = null;	
		public Method method = null;
		
		public Task(Object _o, Method _m, float _time, Object... _args){
			// With no arguments args stays null, which the method invoke accepts as an empty
			// argument list.
			if (_args.length > 0) { 
				args = new Object[_args.length];
				System.arraycopy(_args, 0, args, 0, _args.length);
			}
			method = _m;
			obj = _o;
			time_remaining = _time;
		}
		
		public void call(){
			try {
				method.invoke(obj, args);
			} catch (IllegalArgumentException e) {
				System.out.println("Object "+obj+" - method ("+method+"): IllegalArgumentException");
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				System.out.println("Object "+obj+" - method ("+method+"): IllegalAccessException");
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				System.out.println("Object "+obj+" - method ("+method+"): InvocationTargetException");
				e.printStackTrace();
			} 
		}
	}
	
	
	private class SafeTask extends BaseTask {
		public Object [] args = null;
		public String obj = null;
		public String method = null;

		public SafeTask(String _o, String _m, float _time, Object... _args){
			if (_args.length > 0) {
				args = new Object[_args.length];
				System.arraycopy(_args, 0, args, 0, _args.length);
			}
			method = _m;
			obj = _o;
			time_remaining = _time;
		}

		/*
		 * Very safe instantiation, 'null'ed objects will not be
		 * instantiated with invoked method.
		 * 
		 * We extract object from the hub by its name: for levels only!
		 */
		@Override
		public void call() {
			// The level is resolved by name only at fire time, so a level that has since been
			// removed is reported and skipped instead of being called.
			BaseGameLevel lObj = Hub.Levels.get( obj );		

			if ( lObj == null ){
				System.out.println("Object " + obj + "=null - method (" + method + "): no such object in LevelManager");
				return;
			}

			Class <?> [] pp = null;

			if (args != null){				

				if (args.length > 0) {
					pp = new Class [args.length];
				}

				for (int i = 0; i < args.length; i++) {

					/* Wrapper classes are mapped to primitive types to match the method signature */
					Class <?> cl = (args[i] == null ? null : args[i].getClass());

					// Parameter types are rebuilt from the runtime classes of the arguments, so a
					// method declared with a boxed parameter type is not found, nor is any method
					// for a null argument.
					if (cl == Integer.class) cl = int.class; else
						if (cl == Float.class) cl = float.class; else
							if (cl == Boolean.class) cl = boolean.class; else
								if (cl == Double.class) cl = double.class; else
									if (cl == Short.class) cl = short.class; else
										if (cl == Long.class) cl = long.class; else
											if (cl == Long.class) cl = long.class; else
												if (cl == Byte.class) cl = byte.class; else
													if (cl == Character.class) cl = char.class;

					pp[i] = cl;

				}
			}

			/* Invoking of the first found method */
			Method argMeth = null;
			try {
				// getDeclaredMethod looks only at the level's own class, not at inherited methods.
				argMeth = lObj.getClass().getDeclaredMethod(method, pp);
			} catch (SecurityException e){
				System.out.println("Object " + lObj + " - method ("+method+"): SecurityException");
				return;
			} catch (NoSuchMethodException e) {
				System.out.println("Object "+ lObj + " has no such method ("+method+"@"+(args == null ? 0 : args.length)+")");
				return;
			} catch (Exception e) {
				System.out.println("Object "+ lObj + " ("+method+"@"+(args == null ? 0 : args.length)+") Exception: "+e.getMessage());
				return;
			}

			try {
				argMeth.invoke(lObj, args);
			} catch (IllegalArgumentException e) {
				System.out.println("Object "+lObj+" - method ("+argMeth+"): IllegalArgumentException");
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				System.out.println("Object "+lObj+" - method ("+argMeth+"): IllegalAccessException");
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				System.out.println("Object "+lObj+" - method ("+argMeth+"): InvocationTargetException");
				e.printStackTrace();
			} 

			return;
		}
		
	}

	
	public DelayedCaller(){		
		mTasks = new LinkedList<BaseTask>();
	}

	
	
	/*
	 * Adds a new task that calls the named method of the object after the given time. If the collection
	 * is full, the first task is removed. Returns false if the method can't be found.
	 */
	
	public boolean addTask(Object _o, String _mName, float _time, Object ...args){
    	// Parameter types are worked out once, when the task is added, so a missing method is
    	// reported now and false is returned.
    	boolean added = false;
  		Class <?> [] pp = null;
  		
  		if (args != null) {
  			if (args.length > 0) {
  				pp = new Class [args.length];
  			}
  			
  			for (int i = 0; i < args.length; i++) {
  				Class <?> cl = (args[i] == null ? null : args[i].getClass());
  				if (cl==Integer.class) cl=int.class;  
  				else if (cl==Float.class) cl=float.class; 
  				else if (cl==Boolean.class) cl=boolean.class; 
  				else if (cl==Double.class) cl=double.class;  
  				else if (cl==Short.class) cl=short.class; 
  				else if (cl==Long.class) cl=long.class;  
  				else if (cl==Long.class) cl=long.class;  
  				else if (cl==Byte.class) cl=byte.class;  
  				else if (cl==Character.class) cl=char.class;  

  				pp[i] = cl;
  			} 
  		}
  		
  		Method argMeth = null;
  		try {
  			// A null object throws here instead of returning false.
  			argMeth = _o.getClass().getDeclaredMethod(_mName, pp);  
  			// Zero would mean "already fired" to BaseTask, so a zero delay is raised to a tiny
  			// value that runs the call on the next frame.
  			if (_time == 0) _time = 0.0001f; /* @ 60FPS it makes only one iteration */
  		} catch (SecurityException e){
  			System.out.println("Object "+_o+" - method ("+_mName+"): SecurityException");			
  			return added;
  		} catch (NoSuchMethodException e) {
  			System.out.println("Object "+ _o + " has no such method ("+ _mName + "@" + args.length + ")");
  			return added;
  		}
  		
  		// The queue holds at most MAX_TASK_NUMBER tasks; the oldest is dropped silently to make
  		// room.
  		if ( mTasks.size() >= MAX_TASK_NUMBER ) mTasks.remove( 0 );
		mTasks.add( new Task(_o, argMeth, _time, args) );		

  		return true;	
	}
	
	
	
	/*
	 * Adds a new task that calls the named method of the level with the given name after the given time.
	 * The level and method are looked up only when the task fires. If the collection is full,
	 * the first task is removed.
	 */
	
	public boolean addSafeTask(String objName, String mName, float time, Object ... args){
			
		if (time == 0) time = 0.0001f; /* @ 60FPS it makes only one iteration */
		
		if ( mTasks.size() >= MAX_TASK_NUMBER ) mTasks.remove( 0 );
		mTasks.add( new SafeTask(objName, mName, time, args) );		

		return true;	

	}
	
    public boolean addInlineTask(Object owner, Runnable inlineMethod, float time){
    	boolean added = false;
  		if (time == 0) time = 0.0001f;
  		// A null owner is still accepted here; such a task expires without running.
  		if ( inlineMethod == null ) return added;
  		if ( mTasks.size() >= MAX_TASK_NUMBER ) mTasks.remove( 0 );
		mTasks.add( new InlineTask(owner, inlineMethod, time) );	    	
    	return true;
    }
    
    
	
	public void killAllObjectTasks(Object o){
		
			boolean rep = false;
			
			Object obj = o;
			
			// A String is treated as a level name: Task and InlineTask entries are matched against
			// the looked-up level, and SafeTask entries against the name itself.
			if (o instanceof String){
				obj = Hub.Levels.get((String) o);
			}
			
			if (obj == null) return;
	    	
			do {
				rep = true;
				for (int i=0; i<mTasks.size(); i++){
						if ((((mTasks.get(i) instanceof Task)) && (((Task) mTasks.get(i)).obj == obj)) 
								|| (((mTasks.get(i) instanceof SafeTask)) && (o instanceof String) && (o.equals(((SafeTask) mTasks.get(i)).obj))) 
									|| (((mTasks.get(i) instanceof InlineTask)) && ((InlineTask) mTasks.get(i)).owner == obj )){
						// After each removal the scan restarts from the start, so removing k tasks
						// from n costs about k·n checks.
						mTasks.remove(mTasks.get(i));
						rep = false;
						break;
					}
				}
			} while(!rep);
	 	   
	}

	
	
		// Ver 1. For Method o
		public void killAllMethodTasks(Object o, String mName){
			
				boolean rep = false;
				
				Object obj = o;
				
				if (o instanceof String){
					obj = Hub.Levels.get((String) o);
				}
				
				if (obj == null) return;
		    	
				do {
					rep = true;
					for (int i=0; i<mTasks.size(); i++){
							// Inline tasks have no method name and are never matched by this
							// overload.
							if ((((mTasks.get(i) instanceof Task)) && (((Task) mTasks.get(i)).obj == obj) &&
									(((Task) mTasks.get(i)).method.getName().equals(mName))) || 
									(((mTasks.get(i) instanceof SafeTask)) && (o instanceof String) && (o.equals(((SafeTask) mTasks.get(i)).obj)) && 
										(((SafeTask) mTasks.get(i)).method.equals(mName)) )){
							mTasks.remove(mTasks.get(i));
							rep = false;
							break;
						}
					}
				} while(!rep);
		 	   
		}
	
		
		// Ver 2. For Method o :: Parameter number
		public void killAllMethodTasks(Object o, String mName, int paramNum){
			
				boolean rep = false;
				
				Object obj = o;
				
				if (o instanceof String){
					obj = Hub.Levels.get( (String) o );
				}
				
				if (obj == null) return;
		    	
				do{
					rep = true;
				// A SafeTask argument count is compared by the number of values supplied,
				// regardless of their types.
				for (int i=0; i<mTasks.size(); i++){
						/* Tasks without arguments keep a null args array */
						if ((((mTasks.get(i) instanceof Task)) && (((Task) mTasks.get(i)).obj == obj) &&
								(((Task) mTasks.get(i)).method.getName().equals(mName)) && ((((Task) mTasks.get(i)).args == null ? 0 : ((Task) mTasks.get(i)).args.length) == paramNum) ) || 
								(((mTasks.get(i) instanceof SafeTask)) && (o instanceof String) && 
										(o.equals(((SafeTask) mTasks.get(i)).obj)) && 
										(((SafeTask) mTasks.get(i)).method.equals(mName)) && ((((SafeTask) mTasks.get(i)).args == null ? 0 : ((SafeTask) mTasks.get(i)).args.length) == paramNum)  )) {
							mTasks.remove(mTasks.get(i));
							rep = false;
							break;
						}
					}
				} while(!rep);
		 	   
		}
	
		
	/*
	 * Removes all tasks.
	 */
	
	public void killAll(){
		mTasks.clear();		
	}

	
	/*
	 * Updates each task of the collection, then removes the tasks whose time is over.
	 */
	public void process(float timeQuant){
		
		if ( mTasks.size() == 0 ) return;
	
		// All tasks are advanced first and removed afterwards; a task added by a firing callback
		// runs in the same loop only if it lands at a later index.
		for (int i=0; i<mTasks.size(); i++) mTasks.get(i).update(timeQuant);	
		boolean rep = false;	
		do{
			rep = true;
			for (int i=0; i<mTasks.size(); i++){
				// This removes every task at zero, both fired ones and any left over from before.
				if (mTasks.get(i).time_remaining == 0) {
					mTasks.remove(mTasks.get(i)); 
					rep = false;
					break;
				}
			}
		} while (!rep);
	}	
	
	private List  <BaseTask> mTasks = null;
	/**
	 * Caps the queue; see the eviction in the add methods.
	 */
	private static final int MAX_TASK_NUMBER = 30; 
}
