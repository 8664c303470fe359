package cz.dorvezo.forms.activity;

/**
 * The base of the activities that show settings forms.
 */
public class Activity extends cz.dorvezo.app.Activity
{
}
