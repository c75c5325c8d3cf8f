package unnamed;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import wc.utils.utilProductPaths;

/**
 * Storage of the single non-cloud installation: its product, log, report and metric folders.
 * Report file names are built as in the cloud adapter.
 */
public class StorageNonCloudAdapter extends StorageCloudAdapter {

	public StorageNonCloudAdapter() {
		super(DeviceAddress.fourSerial);
	}

	@Override
	public void ensureDirectories() {
		for (String dir : new String[] { getPrimaryText(), getSecondaryText(), getTertiaryText(), getSummary() }) {
			new java.io.File(dir).mkdirs();
		}
	}

	@Override
	public String getPrimaryText() {
		return utilProductPaths.getProductDirectory();
	}

	/**
	 * The proxy log folder: the configured one, else the product default.
	 */
	@Override
	public String getSecondaryText() {
		return CfsData.cfsConfig == null ? utilProductPaths.getLogDirectory() : CfsData.cfsConfig.getLogDirectory();
	}

	@Override
	public String getTertiaryText() {
		return utilProductPaths.createProductPath("reports");
	}

	@Override
	public String getSummary() {
		return utilProductPaths.createProductPath("metric");
	}

	/**
	 * Bytes used by the regular files below the product folder; 0 when it cannot be read.
	 */
	@Override
	public long countRows() {
		final Path root = Paths.get(getPrimaryText());
		if (!Files.isDirectory(root)) {
			return 0L;
		}
		try (Stream<Path> files = Files.walk(root)) {
			return files.filter(Files::isRegularFile).mapToLong(p -> {
				try {
					return Files.size(p);
				} catch (IOException e) {
					return 0L;
				}
			}).sum();
		} catch (IOException | UncheckedIOException e) {
			return 0L;
		}
	}

	/**
	 * The installation's folders are not removed with a customer, as the cloud storage is.
	 */
	@Override
	public void flush() {
	}
}
