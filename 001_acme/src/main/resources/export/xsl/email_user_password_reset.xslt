<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:include href="email_Lib.xslt"/>
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:template match="/properties">
		<xsl:call-template name="page">
			<xsl:with-param name="title">Password reset</xsl:with-param>
			<xsl:with-param name="content">
				<p>User: <xsl:value-of select="username"/></p>
				<p><a href="{/properties/@xstudioWebBaseUrl}?token={token}">Reset your password</a></p>
			</xsl:with-param>
		</xsl:call-template>
	</xsl:template>
</xsl:stylesheet>
