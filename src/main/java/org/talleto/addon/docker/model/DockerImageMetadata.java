package org.talleto.addon.docker.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * A Docker V1 image "json" file. Fields are public and read directly; keys not listed are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DockerImageMetadata {
    public String id;
    public String parent;
    public String created;
    public String container;
    @JsonProperty("docker_version")
    public String dockerVersion;
    public String author;
    public String architecture;
    public String os;
    @JsonProperty("Size")
    public long size;
    public Config config;

    /**
     * The image's run config ("config" key; the V1 format writes its keys capitalized).
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Config {
        @JsonProperty("Hostname")
        public String hostname;
        @JsonProperty("Domainname")
        public String domainname;
        @JsonProperty("User")
        public String user;
        @JsonProperty("Memory")
        public Long memory;
        @JsonProperty("MemorySwap")
        public Long memorySwap;
        @JsonProperty("CpuShares")
        public Long cpuShares;
        @JsonProperty("Cpuset")
        public String cpuSet;
        @JsonProperty("AttachStdin")
        public Boolean attachStdin;
        @JsonProperty("AttachStdout")
        public Boolean attachStdout;
        @JsonProperty("AttachStderr")
        public Boolean attachStderr;
        @JsonProperty("PortSpecs")
        public List<String> portSpecs;
        @JsonProperty("ExposedPorts")
        public Map<String, Object> exposedPorts;
        @JsonProperty("Tty")
        public Boolean tty;
        @JsonProperty("OpenStdin")
        public Boolean openStdin;
        @JsonProperty("StdinOnce")
        public Boolean stdinOnce;
        @JsonProperty("Env")
        public List<String> env;
        @JsonProperty("Cmd")
        public List<String> cmd;
        @JsonProperty("Image")
        public String image;
        @JsonProperty("Volumes")
        public Map<String, Object> volumes;
        @JsonProperty("WorkingDir")
        public String workingDir;
        @JsonProperty("Entrypoint")
        public List<String> entrypoint;
        @JsonProperty("NetworkDisabled")
        public Boolean networkDisabled;
        @JsonProperty("OnBuild")
        public List<String> onBuild;
    }
}
