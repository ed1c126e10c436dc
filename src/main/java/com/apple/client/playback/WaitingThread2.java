/*
 * Every half gathering period, sends all-zero data to the controller while none of its playbacks
 * run.
 */
package com.apple.client.playback;

public class WaitingThread2 extends Thread
{
	PlaybackController _pc;

	public WaitingThread2(PlaybackController pc) {
    this._pc = pc;
  }

	public void run() {
    // Exceptions, interruption included, are swallowed, so interrupting this thread does not end
    // the loop.
    while (true)
		{
			try
			{
				sleep(1000L * _pc.gatheringTime/2);

				if (_pc.runningPlaybacks() == 0)
				{
					_pc.sendData(0, 0L, 0, 0.0D, 0.0D, 0);
				}

			}
			catch (Exception e)
			{
			}
		}
	}
}
