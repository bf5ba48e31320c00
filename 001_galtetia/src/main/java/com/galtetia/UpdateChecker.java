/*
 * Decides whether a newer plugin release exists by reading the RSS feed whose address is in the
 * plugin's updateRSS. updateNeeded parses the feed's first item, takes the version from its title
 * and the link from the following element, and compares the version numerically with the plugin's
 * own. getVersion and getLink only return values after updateNeeded has run. Any failure is logged
 * and reported as no update.
 */
package com.galtetia;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdateChecker {
	private RepairSign plugin;
	private URL filesFeed;
	private String latestVersion,returnLatestV,thisVersion;
	private Integer thisIntVersion,thisIntLatestVersion;
	private String link;

	public UpdateChecker(RepairSign  plugin) {
		this.plugin = plugin;
		try {
			// A malformed address leaves filesFeed null. updateNeeded then fails inside its try
			// block and returns false.
			this.filesFeed = new URL(plugin.updateRSS);
		} catch (MalformedURLException e) {
		}
	}

	public boolean updateNeeded() {
		try (InputStream input = this.filesFeed.openConnection().getInputStream()) {
			// no external entities or DTDs from the remote feed
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			Document doc = factory.newDocumentBuilder().parse(input);
			// item(0) is the first item in the feed. If the feed has no items this is null, and
			// the failure that follows is caught.
			Node latestFile = doc.getElementsByTagName("item").item(0);
			NodeList children = latestFile.getChildNodes();

			// first child is the title, second the link
			this.returnLatestV = children.item(1).getTextContent().replaceAll("[a-zA-Z ]", "");
			// Compared part by part up to the first that differs, a missing part counting as 0, so
			// "1.2.10" is newer than "1.2.9" and older than "1.3".
			String[] latestParts = this.returnLatestV.split("\\."), thisParts = plugin.pdf.getVersion().split("\\.");
			for (int i = 0; i < Math.max(latestParts.length, thisParts.length); i++) {
				// Non-digits are dropped from each part, so "3-beta" compares as 3. A part with no
				// digits cannot be parsed, so the check ends in the catch block.
				this.latestVersion = i < latestParts.length ? latestParts[i].replaceAll("[^\\d]", "") : "0";
				this.thisVersion = i < thisParts.length ? thisParts[i].replaceAll("[^\\d]", "") : "0";
				this.thisIntVersion = Integer.parseInt(this.thisVersion);
				this.thisIntLatestVersion= Integer.parseInt(this.latestVersion);
				if (!this.thisIntVersion.equals(this.thisIntLatestVersion))
					break;
			}

			this.link = children.item(3).getTextContent();

			// The loop leaves the first pair that differs, or the last pair if all are equal. The
			// method reports an update only when the plugin's number is lower; equal versions
			// return false.
			if (!(this.thisIntVersion >= this.thisIntLatestVersion)) {
				return true;
			} else if (!(this.thisIntVersion < this.thisIntLatestVersion)) {
				return false;
			}
		} catch (Exception e) {
			this.plugin.Log("There was an error checking for updates");
		}
		return false;

	}

	public String getVersion() {
		return returnLatestV;
	}

	public String getLink() {
		return this.link;
	}

}
