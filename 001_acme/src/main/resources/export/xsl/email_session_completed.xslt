<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:include href="email_Lib.xslt"/>
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:template match="/properties">
		<xsl:call-template name="page">
			<xsl:with-param name="title">Session completed</xsl:with-param>
			<xsl:with-param name="content">
				<p>[<xsl:value-of select="id"/>] <xsl:value-of select="name"/></p>
				<xsl:for-each select="*[not(self::id or self::name)]"><p><xsl:value-of select="local-name()"/>: <xsl:value-of select="."/></p></xsl:for-each>
			</xsl:with-param>
		</xsl:call-template>
	</xsl:template>
</xsl:stylesheet>
