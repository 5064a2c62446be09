<?xml version="1.0" encoding="UTF-8"?>
<!-- The menu tree of the adminMenu tag as nested lists: a check box per stored item, links to edit it and to add an item under it -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:param name="context"/>
	<xsl:template match="/root">
		<ul><li><xsl:value-of select="@title"/> (<xsl:value-of select="@menuId"/>)
			<xsl:if test="@itemType = 'LINK'"> <a href="{$context}/xweb-res/menus/newmenuitem.xwb?PARENT={@menuId}">+</a></xsl:if>
			<xsl:if test="item"><ul><xsl:apply-templates select="item"/></ul></xsl:if>
		</li></ul>
	</xsl:template>
	<xsl:template match="item">
		<li>
			<xsl:choose>
				<xsl:when test="itemType != ''">
					<input type="checkbox" name="menuitemchecked" value="{@id}"/>
					<xsl:variable name="page"><xsl:choose>
						<xsl:when test="string-length(@id) - string-length(translate(@id, '/', '')) = 1">editmenu</xsl:when>
						<xsl:otherwise>editmenuitem</xsl:otherwise>
					</xsl:choose></xsl:variable>
					<a href="{$context}/xweb-res/menus/{$page}.xwb?menuitem.expandId={@id}"><xsl:value-of select="title"/></a>
					(<xsl:value-of select="@id"/>, <xsl:value-of select="itemType"/>, enabled <xsl:value-of select="enabled"/>, marked <xsl:value-of select="marked"/>)
					<xsl:if test="itemType != 'ADMIN'"> <a href="{$context}/xweb-res/menus/newmenuitem.xwb?PARENT={@id}">+</a></xsl:if>
				</xsl:when>
				<xsl:otherwise><xsl:value-of select="title"/></xsl:otherwise>
			</xsl:choose>
			<xsl:if test="item"><ul><xsl:apply-templates select="item"/></ul></xsl:if>
		</li>
	</xsl:template>
</xsl:stylesheet>
