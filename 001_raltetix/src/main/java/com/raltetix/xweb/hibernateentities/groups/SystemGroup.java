package com.raltetix.xweb.hibernateentities.groups;

/**
 * Gruppo di sistema.
 */
public class SystemGroup extends StaticGroup
{
}
