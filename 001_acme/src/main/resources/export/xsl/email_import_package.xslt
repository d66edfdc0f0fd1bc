<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:include href="email_Lib.xslt"/>
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:template match="/properties">
		<xsl:call-template name="page">
			<xsl:with-param name="title">Import package available</xsl:with-param>
			<xsl:with-param name="content">
				<p>The package <xsl:value-of select="packageName"/> is available.</p>
			</xsl:with-param>
		</xsl:call-template>
	</xsl:template>
</xsl:stylesheet>
