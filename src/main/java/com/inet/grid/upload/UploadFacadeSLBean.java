package com.inet.grid.upload;

import com.inet.base.ejb.exception.EJBException;
import com.inet.base.service.IOService;
import com.inet.base.service.UUIDGenerator;
import com.inet.grid.business.MetaDataInfoSLBean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import javax.ejb.Stateless;

/**
 * Stateless bean that keeps the uploads of this grid node, each in a file named by its uuid in the folder "upload"
 * below the folder named by the system property "grid.data.dir" (default "grid").
 */
@Stateless
public class UploadFacadeSLBean implements UploadFacadeSL {

	/**
	 * @return the folder of the uploads
	 */
	public static File getUploadDirectory() {
		// The property is read on every call, so a change to it takes effect at the next upload or
		// lookup.
		return new File(System.getProperty(MetaDataInfoSLBean.DATA_DIR, "grid"), "upload");
	}

	/**
	 * @see UploadFacadeSL#upload(byte[])
	 */
	public String upload(byte[] content) throws EJBException {
		// A fresh uuid per call gives each upload its own file name.
		String uuid = UUIDGenerator.getUUID();
		File directory = getUploadDirectory();
		// The result of mkdirs is not checked; if the folder cannot be made, the write fails and
		// becomes an EJBException.
		directory.mkdirs();
		try {
			Files.write(new File(directory, uuid).toPath(), content);
		} catch (IOException e) {
			throw new EJBException("Could not store the upload", e);
		}
		return uuid;
	}

	/**
	 * @param outContent true to get the content compressed with GZIP
	 * @return the content, or null if this node has no upload of the uuid
	 * @see UploadFacadeSL#upload(String, boolean)
	 */
	public byte[] upload(String uuid, boolean outContent) throws EJBException {
		File file = new File(getUploadDirectory(), uuid);
		// A directory or a missing file of that name both count as no upload.
		if (!file.isFile()) {
			return null;
		}
		byte[] content = IOService.readToBytes(file);
		if (!outContent) {
			return content;
		}
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		// Closing the GZIP stream writes the trailer, so the bytes are read only after the try
		// block has closed it.
		try (GZIPOutputStream out = new GZIPOutputStream(compressed)) {
			out.write(content);
		} catch (IOException e) {
			throw new EJBException("Could not compress the upload " + uuid, e);
		}
		return compressed.toByteArray();
	}

	/**
	 * @return the content, or null if this node has no upload of the uuid
	 * @see UploadFacadeSL#upload(String)
	 */
	public byte[] upload(String uuid) throws EJBException {
		return upload(uuid, false);
	}
}
