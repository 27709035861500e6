// Stand-in for Paper's org.bukkit.configuration.file.FileConfigurationOptions: the file header.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.List;

public class FileConfigurationOptions {
    private List<String> header = List.of();

    public List<String> getHeader() {
        return header;
    }

    public FileConfigurationOptions setHeader(List<String> header) {
        // Mutable copy here; Bukkit keeps an unmodifiable view.
        this.header = header == null ? List.of() : new ArrayList<>(header);
        return this;
    }
}
