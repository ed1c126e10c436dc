/*
 * Every half gathering period, reports all-zero data to the applet while no playbacks run.
 */
package com.apple.client.playback;

public class WaitingThread extends Thread
{
	PlaybackApplet _pa;

	public WaitingThread(PlaybackApplet pa)
	{
		_pa = pa;
	}

	public void run()
	{
		while (true)
		{
			try
			{
				// Multiplying before halving keeps odd periods exact: a gatheringTime of 3 gives
				// 1500 ms.
				sleep(1000L * _pa.gatheringTime/2);

				if (_pa.runningPlaybacks() == 0)
				{
					_pa.sendData(0, 0L, 0, 0.0D, 0.0D, 0);
				}

			}
			catch (Exception e)
			{
			}
		}
	}
}
