/*
 * Resolves the source and target IDs in the imaging settings into devices. GetSource and every
 * target ID without a prefix go through GetDisk, which asks the controllers in array order and
 * takes the first non-null disk. Prefixed targets become file targets, and a remote target is also
 * handed to the client through AddRemoteTarget.
 */
package MeltaNix.Imaging;

import ATADevices.ATAController;
import ATADevices.ATADisk;
import ATADevices.ReadWriteable;

/**
 * Finds the devices an imaging names. A target ID names a controller's disk, "file:PATH" an image
 * file and "remote:PATH" a file on the client.
 */
final class ImagingHelper
{
	private ImagingHelper()
	{
	}

	static ReadWriteable GetSource(ATAController[] controllers, Settings settings) throws ImagerException
	{
		return GetDisk(controllers, settings.SourceStringId());
	}

	static ReadWriteable[] GetTargets(ATAController[] controllers, Settings settings, RemoteImager remote) throws ImagerException
	{
		// A null target list becomes an empty array, so no targets gives an empty result rather
		// than a failure.
		String[] ids = settings.TargetStringIdList() == null ? new String[0] : settings.TargetStringIdList();
		ReadWriteable[] targets = new ReadWriteable[ids.length];
		for (int i = 0; i < ids.length; i++)
			if (ids[i].startsWith("file:"))
				targets[i] = new ExFatImageFileTarget(ids[i].substring(5));
			else if (ids[i].startsWith("remote:"))
			{
				RemoteTarget target = new RemoteTarget(ids[i].substring(7));
				remote.AddRemoteTarget(target);
				targets[i] = target;
			}
			else
				targets[i] = GetDisk(controllers, ids[i]);

		return targets;
	}

	private static ATADisk GetDisk(ATAController[] controllers, String id) throws ImagerException
	{
		for (ATAController controller : controllers)
		{
			ATADisk disk = controller.Disk(id);
			if (disk != null)
				return disk;
		}

		// Reached only when every controller returned null for the ID, or when there are no
		// controllers.
		throw new ImagerException("No disk " + id);
	}
}
