package tdg.cedar.utilities;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * Collects and summarises general purpose statistics based on collections of numeric 
 * values, it provides useful summarised statistics including mean, variance and standard
 * deviation as given by Welford.
 * 
 * It also provides functionality to time user CPU activity using the milliseconds as the 
 * unit of time.
 *
 * As well the class also provides functionality to time the locally allocated CPU threads
 * time using nanoseconds as the unit of time.
 *
 */
public class Statistic
	{
		protected String name;

		/**
		 * Running mean, M2 (sum of squared deviations) and count kept for Welford's update; size
		 * is a double so the divisions below need no cast.
		 */
		protected double mean;
		protected double stdev;
		protected double variance;
		protected double size;
		protected double m2;
		protected double min;
		protected double max;
		protected double sum;
		protected double startCPUTime;
		protected double endCPUTime;
		protected double startUserTime;
		protected double endUserTime;
		
		protected ThreadMXBean TMB;
		
		/**
		 * Creates an unnamed statistic object.
		 */
		public Statistic()
		{
			this(String.format("stat-%d",System.currentTimeMillis()));			
		}
		
		/**
		 * Creates a named statistic object.
		 * @param name name of the object.
		 */
		public Statistic(String name)
			{
				this.name=name;
				TMB = ManagementFactory.getThreadMXBean();
				// Extremes start at the opposite ends of the double range so the first collected
				// value replaces both; before any collect they read as MAX_VALUE and -MAX_VALUE.
				min = Double.MAX_VALUE;
				max = -Double.MAX_VALUE;
			}

		/**
		 * Collect a new value.
		 */
		public void collect(double observation)
		{
			size++;
			sum+=observation;
			double delta = observation - mean;
			
			// Mean is updated before M2, and M2 uses the new mean against the old delta; swapping
			// these lines breaks the variance. Example: 2 then 4 gives mean 3, m2 2, variance 2.
			mean +=  delta/size;
			m2 += delta*(observation - mean);	 
			
			// Sample variance divides by size-1, so with one value variance and stdev stay at 0.
			if (size > 1)
			{
				variance = m2/(size - 1);
				stdev = Math.sqrt(variance);
			}
			
			if (observation < min)
				min = observation;
			
			if (observation > max)
				max = observation;			
			
		}

		/**
		 * Start timing the CPU activity of the locally allocated threads.
		 */		
		public void startCPUWatch()
		{
			startCPUTime = TMB.getCurrentThreadCpuTime();
		}
		
		/**
		 * Stop timing and sample the CPU activity of the locally allocated threads.		 
		 */
		public void stopCPUWatch()
		{
			// The interval is collected as an observation, so mean and sum of a CPU watch are in
			// nanoseconds.
			endCPUTime = TMB.getCurrentThreadCpuTime();
			collect(getCPUInterval());
		}

		/**
		 * Get the current CPU active interval.
		 * @return CPU active interval (ns).
		 */		
		public double getCPUInterval()
		{
			// Thread CPU time is per calling thread; start and stop must run on the same thread
			// for a meaningful interval.
			return endCPUTime-startCPUTime;
		}
		
		/**
		 * Start timing the User CPU activity in milliseconds.
		 */		
		public void startUserWatch()
		{
			startUserTime = System.currentTimeMillis();
		}
		
		/**
		 * Stop timing and sample the User CPU activity in milliseconds.
		 */
		public void stopUserWatch()
		{
			// Each stop adds one observation in milliseconds; mixing user and CPU watches on one
			// object mixes units.
			endUserTime = System.currentTimeMillis();
			collect(getUserInterval());
		}

		/**
		 * Get the current user CPU active interval.
		 * @return user CPU active interval (ms).
		 */		
		public double getUserInterval()
		{
			return endUserTime-startUserTime;
		}
		
		/**
		 * Get the current mean.
		 * @return mean of the current measurements.
		 */
		public double getMean()
			{
				return mean;
			}

		/**
		 * Get the current variance.
		 * @return variance of the current measurements.
		 */
		public double getVariance()
			{
				return variance;
			}

		/**
		 * Get the current standard deviation.
		 * @return standard deviation of the current measurements.
		 */
		public double getStdev()
			{
				return stdev;
			}

		/**
		 * Get the current sum.
		 * @return sum of the current measurements.
		 */
		public double getSum()
			{
				return sum;
			}
		
		public double getMinimum()
			{
				return min;
			}
		
		public double getMaximum()
			{
				return max;
			}
}
