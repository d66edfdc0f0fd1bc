<?xml version="1.0" encoding="UTF-8"?>
<!-- Shared parts of the mail templates: page frame and a link to the web client. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template name="page">
		<xsl:param name="title"/>
		<xsl:param name="content"/>
		<html>
			<head><title><xsl:value-of select="$title"/></title></head>
			<body style="font-family: sans-serif">
				<h2><xsl:value-of select="$title"/></h2>
				<xsl:copy-of select="$content"/>
				<p><a href="{/properties/@xstudioWebBaseUrl}"><xsl:value-of select="/properties/@xstudioWebBaseUrl"/></a></p>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
