package com.norsafen.tadarusalquran;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Launch activities and helper classes of this package by their class name.
 * <p>
 * The naming is as following:
 * <pre>
 * 1. Take the activity.getPackageName() and append the class as ${packageName}.${className}
 *    E.g.: "com.package.name.MainActivity"
 *    If the resulting class extends Activity, it will be started
 *    with an intent from the given activity.
 *    
 * 2. If the class is not derived from Activity, it is instantiated
 *    and its methods called "runIntent" are invoked with the
 *    activity as the only argument.
 * </pre>
 */
public final class ActivityLauncher 
{   
    /** Launch the given intent. */
    public static void launch(Activity activity, Intent intent) 
	{
        LifecycleHelper.prepare();
        LifecycleHelper.start(activity, new ActivityStarter(activity, intent));
    }
    
    /** Launch the given activity name. */
    public static void launch(Activity activity, String activityName, String humanName) 
	{
        // The name is resolved against the launching activity's package, e.g. "MainActivity"
        // becomes "com.package.name.MainActivity".
        String classFQName = activity.getPackageName() + "." + activityName;
        // An unknown class, or one that cannot be created or accessed, is ignored and nothing is
        // launched.
        try 
		{
            Class<?> cls = Class.forName(classFQName);
            if (Activity.class.isAssignableFrom(cls)) 
			{
                Intent intent = new Intent(activity, cls);
                // CLEAR_TOP brings an existing instance of the target to the front and finishes
                // the activities above it, rather than stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                LifecycleHelper.prepare();
                LifecycleHelper.start(activity, 
                        new ActivityStarter(activity, intent));
            } 
			else 
			{
                // Non-activity classes need an accessible no-argument constructor.
                Object instance = cls.newInstance();
                Method[] ms = cls.getDeclaredMethods();
                for (Method m : ms) 
				{
                    if (m.getName().equals("runIntent")) 
					{
                        try 
						{
                            // An exception thrown inside runIntent is dropped, and any remaining
                            // runIntent methods still run.
                            m.invoke(instance, activity);
                        } 
						catch (InvocationTargetException ignored) { }
                    }
                }
            }
        } 
		catch (ClassNotFoundException e) 
		{
        }
        catch (InstantiationException ignored) 
		{
        }
        catch (IllegalAccessException ignored) 
		{
        }
    }
}
