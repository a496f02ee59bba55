/* No branding script: nothing to run. */
