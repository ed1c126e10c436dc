package com.apple.client.playback;

/**
 * Spawns N playback instances from a single VM, each in its own thread.
 */
public class _PlaybackSpawner
{
	public static void main(String[] args)
	{
		try
		{
			// at a minimum we need a thread count and some args
			int argc = args.length;
			// Needs the thread count plus at least one client argument.
			if (argc < 2) errorExit(null);

			// grab thread count
			int threadCount = Integer.parseInt(args[0]);

			// grab client args
			final String[] clientArgv = new String[args.length-1];
			// Every client gets the same argument array, which is shared across all threads.
			for (int i = 1; i < argc; i++)
			{
				clientArgv[i-1] = args[i];
			}

			// spawn n Playback clients each in its own thread
			System.out.println("Launching "+threadCount+" Playback clients...");
			Thread[] spawned = new Thread[threadCount];
			for (int i = 0; i < threadCount; i++)
			{
				// Each thread runs Playback.main in this one VM, so static state in Playback is
				// shared by all clients.
				Runnable r = new Runnable() {
					public void run() {
						Playback.main(clientArgv);
					}
				};
				spawned[i] = new Thread(r);
				spawned[i].start();
			}

			// loop for threads to complete
			try
			{
				// Joining in start order waits for every client; an interrupt stops the waiting
				// early and still exits with status 0.
				for (int i = 0; i < spawned.length; i++)
				{
					spawned[i].join();
				}
			}
			catch (InterruptedException ie) { /* ignore */ }

		}
		catch (Exception e)
		{
			errorExit(e);
		}

		System.exit(0);
	}

	private static void errorExit(Exception e)
	{
		if (e != null)
		{
			System.err.println("Exception: "+e.getMessage());
			e.printStackTrace(System.err);
		}

		System.out.println("Usage: PlaybackSpawner <# of client threads> [client args]");
		// A null exception means bad usage, and only the usage text is printed before exiting with
		// 1.
		System.exit(1);
	}
}
