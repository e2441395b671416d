package fr.velvivo.sharing;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Registered under its name so the web app finds it. No file of this app names any of its
 * methods, so it offers none.
 */
@CapacitorPlugin(name = "Passkey")
public class PasskeyPlugin extends Plugin {}
