package mellevex.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The body of a multipart/form-data request, built from plain values and files.
 */
public class MultipartRequest
{
	private final List<String[]> m_params = new ArrayList<String[]>();
	private String m_boundary = "----IMFormBoundary" + System.nanoTime();

	/**
	 * type 0: value is sent as it is; type 1: value is the path of a file whose content is uploaded
	 * under its base name.
	 */
	public void addParam(String name, String value, int type)
	{
		m_params.add(new String[] {name, value, String.valueOf(type)});
	}

	public void setBoundary(String boundary)
	{
		m_boundary = boundary;
	}

	public String getContentType()
	{
		return "multipart/form-data; boundary=\"" + m_boundary + "\"";
	}

	/**
	 * The form data; reading an uploaded file may fail.
	 */
	public byte[] getMultipartBody() throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String[] p : m_params)
		{
			StringBuilder head = new StringBuilder("--").append(m_boundary).append("\r\n");
			head.append("Content-Disposition: form-data; name=\"").append(p[0]).append('"');
			byte[] content;
			if ("1".equals(p[2]))
			{
				File f = new File(p[1]);
				head.append("; filename=\"").append(f.getName()).append("\"\r\n");
				head.append("Content-Type: application/octet-stream\r\n");
				content = Files.readAllBytes(f.toPath());
			}
			else
			{
				head.append("\r\n");
				content = (p[1] == null ? "" : p[1]).getBytes(StandardCharsets.UTF_8);
			}
			head.append("\r\n");
			out.write(head.toString().getBytes(StandardCharsets.UTF_8));
			out.write(content);
			out.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		out.write(("--" + m_boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return out.toByteArray();
	}
}
