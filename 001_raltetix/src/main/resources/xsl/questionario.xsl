<?xml version="1.0" encoding="UTF-8"?>
<!-- A questionnaire (QuestionarioXmlTag's XML) as its answer form for compilaQuestionario.do:
     fields risposta.Q.S.D and note.Q.S.D; the user's stored answers (risultati) come back checked. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:param name="context"/>
	<xsl:variable name="q" select="/questionario/@id"/>
	<xsl:template match="/questionario">
		<form method="post" action="{$context}/compilaQuestionario.do">
			<input type="hidden" name="ID" value="{$q}"/>
			<h1><xsl:value-of select="@titolo"/></h1>
			<xsl:for-each select="sezione">
				<xsl:variable name="s" select="@id"/>
				<xsl:variable name="type"><xsl:choose><xsl:when test="@risposta-multipla = 'true'">checkbox</xsl:when><xsl:otherwise>radio</xsl:otherwise></xsl:choose></xsl:variable>
				<h2><xsl:value-of select="@titolo"/></h2>
				<xsl:for-each select="domande/domanda">
					<xsl:variable name="name" select="concat($q, '.', $s, '.', @id)"/>
					<xsl:variable name="given" select="/questionario/risultati/domanda[@id = $name]"/>
					<p><xsl:value-of select="."/><xsl:if test="@info-link != ''"> <a href="{@info-link}">info</a></xsl:if></p>
					<p>
						<xsl:for-each select="../../risposte/risposta">
							<label><input type="{$type}" name="risposta.{$name}" value="{@id}">
								<xsl:if test="$given/risposta[@id = current()/@id]"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
							</input><xsl:if test="@icona != ''"><img src="{@icona}" alt=""/></xsl:if><xsl:value-of select="."/></label>
						</xsl:for-each>
					</p>
					<xsl:if test="@con-note = 'true'">
						<p><xsl:value-of select="@testo-note"/> <input type="text" name="note.{$name}" value="{$given/@note}"/></p>
					</xsl:if>
				</xsl:for-each>
			</xsl:for-each>
			<p><input type="submit" value="Invia"/></p>
		</form>
	</xsl:template>
</xsl:stylesheet>
