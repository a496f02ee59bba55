// Finds the contributions a source file of a plugin declares: each call contribute({...}) whose
// argument is a JSON object with an "id" and, optionally, the "replaces" ids it takes over.
// find(source) answers them as a JSON array string.
({
    find: function (source) {
        var found = [], pattern = /contribute\s*\(\s*(\{[\s\S]*?\})\s*\)/g, match;
        while ((match = pattern.exec(source)) !== null) {
            try {
                var cfg = JSON.parse(match[1]);
                if (typeof cfg.id === 'string') {
                    found.push({ id: cfg.id, replaces: cfg.replaces || [] });
                }
            } catch (e) {
                print('skipping ' + match[1] + ': ' + e);
            }
        }
        return JSON.stringify(found);
    }
})
